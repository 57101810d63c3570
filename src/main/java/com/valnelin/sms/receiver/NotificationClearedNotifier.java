package com.valnelin.sms.receiver;

import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.util.MessageUtils;

public final class NotificationClearedNotifier {

    /**
     * The popups listen for the dismissal in the app's local broadcasts.
     */
    public static void broadcastCleared(Context context) {
        MessageUtils.sendLocalBroadcast(context, new Intent("com.valnelin.sms.ACTION_NOTIFICATION_DISMISSED"));
    }
}
