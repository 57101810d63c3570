/*
 * Click listener that closes the popup message activity it belongs to by finishing it; instances
 * come only from the static create factory.
 */
package com.valnelin.sms.activity.core;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {

    private final MessagePopupNotificationActivity activity;

    private CloseClickListener(MessagePopupNotificationActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.finish();
    }

    public static View.OnClickListener create(MessagePopupNotificationActivity activity) {
        return new CloseClickListener(activity);
    }

}
