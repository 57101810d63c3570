/*
 * Dialog listener that, once confirmed, reads the backup file captured at construction into the
 * backup activity, passing true as readBackup's second argument.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

import java.io.File;

final class RestoreFileCallback implements BaseDialogFragment.DialogResultListener {

    private final BackupRestoreActivity activity;
    private final File file;

    RestoreFileCallback(final BackupRestoreActivity activity, final File file) {
        this.activity = activity;
        this.file = file;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        activity.readBackup(file, true);
    }

}
