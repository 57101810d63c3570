package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DismissNotificationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Turns this action into the app-wide CLEARED_NOTIFICATION broadcast.
        if ("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED".equals(intent.getAction())) {
            NotificationClearedNotifier.broadcastCleared(context);
        }
    }
}
