/*
 * Forwards the notification-dismissed broadcast to in-process listeners;
 * NotificationClearedNotifier sends the same action again as a local broadcast.
 */
package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DismissNotificationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Relays the notification's dismissal to the app's local listeners.
        if ("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED".equals(intent.getAction())) {
            NotificationClearedNotifier.broadcastCleared(context);
        }
    }
}
