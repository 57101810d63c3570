/*
 * Confirmation handler for deleting a backup. It removes the file selected in the activity's
 * spinner from disk and from the in-memory list, redraws the list and updates the delete button.
 */
package com.valnelin.sms.activity.core;

import android.widget.ImageButton;

import com.valnelin.app.BaseDialogFragment;

import java.io.File;

final class DeleteBackupClickListener implements BaseDialogFragment.DialogResultListener {

    private final BackupRestoreActivity activity;
    private final ImageButton button;

    DeleteBackupClickListener(final BackupRestoreActivity activity, final ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        final BackupRestoreActivity a = activity;
        final ImageButton ib = button;
        // The name comes from the spinner's current selection, so the spinner must still point at
        // the file the user confirmed.
        final String filename = (String) a.fileSpinner.getSelectedItem();
        new File(a.backupDir, filename).delete();
        a.backupFiles.remove(filename);
        a.refreshFileList();
        // The button stays enabled only while backupFiles still reports an entry at index 0.
        ib.setEnabled(a.backupFiles.hasIndex(0));
    }
}
