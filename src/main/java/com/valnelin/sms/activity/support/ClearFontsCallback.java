package com.valnelin.sms.activity.support;

import java.io.File;

import app.lazy.Seq;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.R;

final class ClearFontsCallback implements BaseDialogFragment.DialogResultListener {

    private final Seq<File> fonts;

    private final ManageSpaceActivity$3 owner;

    ClearFontsCallback(ManageSpaceActivity$3 owner, Seq<File> fonts) {
        this.owner = owner;
        this.fonts = fonts;
    }

    @Override
    public final void onResult(BaseDialogFragment dialog) {
        final ManageSpaceActivity$3 owner = this.owner;
        final Seq<File> fonts = this.fonts;

        owner.manageSpace.deleteAll(fonts);
        // Font usage is set to zero without recounting files, which assumes deleteAll removed
        // every file in the sequence.
        owner.manageSpace.setUsedSpace(R.id.clearFonts, R.id.fontsUsedSpace, 0L);
    }

}
