/*
 * createLockTimerIntent builds the broadcast that callers hand to a timer; when it arrives, this
 * receiver calls clearLockFlags(3) on the app preferences.
 */
package com.valnelin.sms.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.fonts.AppPreferences;

public final class WaitForLockAgainReceiver extends BroadcastReceiver {

    public static PendingIntent createLockTimerIntent(Context context) {
        Intent intent = new Intent(context, WaitForLockAgainReceiver.class);
        intent.setAction("com.valnelin.locker.ACTION_PASSWORD_LOCK_TIME_PASSES");
        // Flag 0 returns any existing matching PendingIntent, so repeated calls yield the same
        // one.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.valnelin.locker.ACTION_PASSWORD_LOCK_TIME_PASSES".equals(intent.getAction())) {
            AppPreferences.getInstance().clearLockFlags(3);
        }
    }
}
