/*
 * Dialog handler that runs when the user confirms which backed-up conversations to restore. It
 * drops the unselected conversations from the parsed backup data and starts an import of the rest
 * in the backup activity.
 */
package com.valnelin.sms.activity.core;

import android.app.Activity;

import com.valnelin.app.BaseActivity;
import com.valnelin.app.BaseDialogFragment;
import com.valnelin.list.BaseListAdapter;

final class PermissionResultCallback implements BaseDialogFragment.DialogResultListener {

    private final BackupRestoreActivity.ParseBackupTask holder;
    private final BaseListAdapter contacts;
    private final BackupRestoreActivity.BackupData files;
    private final String[] names;

    PermissionResultCallback(final BackupRestoreActivity.ParseBackupTask holder, final BaseListAdapter contacts, final BackupRestoreActivity.BackupData files, final String[] names) {
        this.holder = holder;
        this.contacts = contacts;
        this.files = files;
        this.names = names;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        final BackupRestoreActivity.ParseBackupTask t = holder;
        final BaseListAdapter cb = contacts;
        final BackupRestoreActivity.BackupData data = files;
        final String[] n = names;
        // names must line up with the adapter's rows and have at least getItemCount entries; row
        // i's selection decides whether the conversation keyed by names[i] stays.
        for (int i = 0; i < cb.getItemCount(); i++) {
            if (!cb.isSelected(i)) {
                data.conversations.remove(n[i]);
            }
        }
        // The import starts only if the dialog's host is still a BackupRestoreActivity; otherwise
        // the filtering happens but nothing is imported, and t.restore is passed through from the
        // parse task.
        final Activity activity = dialog.getHostActivity();
        if (activity instanceof BackupRestoreActivity) {
            ((BaseActivity) activity).taskHelper.execute(
                    new BackupRestoreActivity.ImportTask(
                            (BackupRestoreActivity) activity,
                            data.conversations.values(),
                            t.restore));
        }
    }
}
