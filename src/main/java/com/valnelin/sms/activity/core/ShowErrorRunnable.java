/*
 * Runnable that shows an exception's message in a warning dialog on the backup activity; it is
 * built through create so the error can be posted for display later.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.StyledDialogBuilder;

final class ShowErrorRunnable implements Runnable {

    private final BackupRestoreActivity activity;
    private final Exception error;

    private ShowErrorRunnable(final BackupRestoreActivity activity, final Exception error) {
        this.activity = activity;
        this.error = error;
    }

    public static Runnable create(final BackupRestoreActivity activity, final Exception error) {
        return new ShowErrorRunnable(activity, error);
    }

    @Override
    public void run() {
        StyledDialogBuilder.warningDialog(activity)
                .setMessage(error.getMessage())
                .show2();
    }

}
