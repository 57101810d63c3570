/*
 * Dialog screen started by LicenseChecker.dontAllow. It keeps the builder from DialogActivity,
 * with its button handling, and sets the licence title and message resources on it.
 */
package com.valnelin.lvl;

import com.valnelin.R;
import com.valnelin.app.DialogActivity;
import com.valnelin.app.StyledDialogBuilder;

/**
 * The licence dialog: a DialogActivity whose title and text say that the licence was not
 * confirmed, unless the intent brings its own.
 */
public final class LicenseDialogActivity extends DialogActivity {

    @Override
    public StyledDialogBuilder createDialogBuilder() {
        return super.createDialogBuilder()
                .setTitleRes(R.string.license_title)
                .setMessageRes(R.string.license_message);
    }
}
