/*
 * Adapts a Runnable into a dialog result listener, so any dialog result simply runs it;
 * ThemedBaseActivity uses it to start the permission request from the rationale dialog.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

final class RunnableCallback implements BaseDialogFragment.DialogResultListener {

    private final Runnable runnable;

    RunnableCallback(final Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        runnable.run();
    }
}
