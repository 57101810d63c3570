/*
 * Dialog listener that closes the SMS compose activity as soon as the dialog it is attached to
 * reports any result.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

final class FinishComposeCallback implements BaseDialogFragment.DialogResultListener {

    private final ComposeMessageActivity activity;

    FinishComposeCallback(final ComposeMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        activity.finish();
    }
}
