package com.valnelin.sms.receiver;

import android.content.Context;
import android.content.Intent;

public final class NotificationClearedNotifier {

    /**
     * This is an implicit broadcast with no package set, so any receiver registered for this
     * action gets it.
     */
    public static void broadcastCleared(Context context) {
        context.sendBroadcast(new Intent("com.valnelin.sms.CLEARED_NOTIFICATION"));
    }
}
