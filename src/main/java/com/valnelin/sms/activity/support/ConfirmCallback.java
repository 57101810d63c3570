/*
 * Routes a dialog result to one of two actions chosen when the callback is built. When confirmed,
 * it requests a private unlock on the given activity; otherwise it has the owner clear its
 * preferences.
 */
package com.valnelin.sms.activity.support;

import android.app.Activity;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.activity.ActivityLauncher;

final class ConfirmCallback implements BaseDialogFragment.DialogResultListener {

    private final Activity activity;

    private final boolean confirmed;

    private final ManageSpaceActivity owner;

    ConfirmCallback(ManageSpaceActivity owner, boolean confirmed, Activity activity) {
        this.owner = owner;
        this.confirmed = confirmed;
        this.activity = activity;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        final ManageSpaceActivity owner = this.owner;
        final boolean confirmed = this.confirmed;
        final Activity activity = this.activity;

        // The flag is fixed at construction, so the dialog argument plays no part in the choice.
        if (confirmed) {
            ActivityLauncher.requestPrivateUnlock(activity);
        } else {
            owner.clearPrefs();
        }
    }

}
