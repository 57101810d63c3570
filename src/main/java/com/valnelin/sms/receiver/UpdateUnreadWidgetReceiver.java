/*
 * Refreshes the unread-message widgets when the app's broadcast-event action carries type 2 or 8;
 * other types, and a missing type that reads as 0, do nothing.
 */
package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.AndroidUtils;
import com.valnelin.sms.widget.UnreadMessageWidget;

public final class UpdateUnreadWidgetReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_BROADCAST_EVENT".equals(intent.getAction())) {
            switch (intent.getIntExtra("com.valnelin.sms.EXTRA_BROADCAST_TYPE", 0)) {
            case 2:
            // Type 8 is the event this package sends after deletes, read marks and delivery
            // reports.
            case 8:
                AndroidUtils.updateWidgets(context, UnreadMessageWidget.class);
                break;
            default:
                break;
            }
        }
    }
}
