/*
 * Click listener that toggles the popup's quick-reply area between shown and hidden.
 */
package com.valnelin.sms.activity.core;

import android.view.View;

final class ToggleViewClickListener implements View.OnClickListener {

    private final MessagePopupNotificationActivity activity;

    @Override
    public void onClick(final View view) {
        final MessagePopupNotificationActivity a = activity;
        // A missing view or one that is GONE counts as hidden and gets shown; any other
        // visibility, including INVISIBLE, gets hidden.
        if (a.quickReplyView == null || a.quickReplyView.getVisibility() == View.GONE) {
            a.showQuickReply();
        } else {
            a.hideQuickReply();
        }
    }

    private ToggleViewClickListener(MessagePopupNotificationActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(MessagePopupNotificationActivity activity) {
        return new ToggleViewClickListener(activity);
    }

}
