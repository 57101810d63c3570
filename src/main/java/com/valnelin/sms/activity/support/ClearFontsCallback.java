/*
 * Handles the positive result of a confirmation dialog: it deletes the captured font files through
 * the owning activity, then shows zero usage for the fonts row.
 */
package com.valnelin.sms.activity.support;

import java.io.File;

import app.lazy.Seq;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.R;

final class ClearFontsCallback implements BaseDialogFragment.DialogResultListener {

    private final Seq<File> fonts;

    private final ManageSpaceActivity owner;

    ClearFontsCallback(ManageSpaceActivity owner, Seq<File> fonts) {
        this.owner = owner;
        this.fonts = fonts;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        final ManageSpaceActivity owner = this.owner;
        final Seq<File> fonts = this.fonts;

        owner.deleteAll(fonts);
        // Shows zero without measuring again, so the figure assumes deleteAll removed every file.
        owner.setUsedSpace(R.id.clearFonts, R.id.fontsUsedSpace, 0L);
    }

}
