/*
 * Dialog listener that finishes the MMS compose activity on any result from the dialog it is
 * attached to.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

final class FinishComposeMMSCallback implements BaseDialogFragment.DialogResultListener {

    private final ComposeMMSActivity activity;

    FinishComposeMMSCallback(ComposeMMSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        activity.finish();
    }

}
