package com.valnelin.sms.activity.core;

import android.widget.ImageButton;

import com.valnelin.app.BaseDialogFragment;

import java.io.File;

final class DeleteBackupClickListener implements BaseDialogFragment.DialogResultListener {

    private final BackupRestoreActivity$4 listener;
    private final ImageButton button;

    DeleteBackupClickListener(final BackupRestoreActivity$4 listener, final ImageButton button) {
        this.listener = listener;
        this.button = button;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        final BackupRestoreActivity$4 l = listener;
        final ImageButton ib = button;
        // The file removed is whatever the spinner shows when the dialog closes, not when the
        // button was pressed.
        final String filename = (String) l.activity.fileSpinner.getSelectedItem();
        new File(l.activity.backupDir, filename).delete();
        l.activity.backupFiles.remove(filename);
        l.activity.refreshFileList();
        // The delete button stays enabled only while at least one backup remains.
        ib.setEnabled(l.activity.backupFiles.hasItemAt(0));
    }
}
