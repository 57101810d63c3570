/*
 * Shows a warning dialog with a fixed message on the host's activity. showError hands it to
 * host.runOnUi, so run executes on the UI thread.
 */
package com.valnelin.thread;

import com.valnelin.app.StyledDialogBuilder;

final class MessageRunnable implements Runnable {
    private final AsyncExecutorTask activity;
    private final CharSequence message;

    public void run() {
        StyledDialogBuilder.warningDialog(activity.host.getActivity()).setMessage(message).show2();
    }

    private MessageRunnable(AsyncExecutorTask activity, CharSequence message) {
        this.activity = activity;
        this.message = message;
    }

    public static Runnable create(AsyncExecutorTask activity, CharSequence message) {
        return new MessageRunnable(activity, message);
    }
}
