/*
 * Releases held wake locks and re-enables the keyguard about ten seconds after scheduleClearLocks
 * is called. An RTC_WAKEUP alarm delivers the clear-locks action back to this receiver.
 */
package com.valnelin.sms.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.utils.WakeLocks;

public final class ClearAllLocksReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_CLEAR_WAKE_LOCKS".equals(intent.getAction())) {
            WakeLocks.releaseWakeLocks();
            WakeLocks.reenableKeyguard();
        }
    }

    public static void scheduleClearLocks(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Despite its name, this is an absolute wall-clock time: now plus 10000 ms.
        long delay = System.currentTimeMillis() + 10000;
        Intent intent = new Intent(context, ClearAllLocksReceiver.class);
        intent.setAction("com.valnelin.sms.ACTION_CLEAR_WAKE_LOCKS");
        // Request code 0 and an identical intent yield a matching PendingIntent on each call, so a
        // later call replaces the pending alarm rather than adding a second one.
        alarmManager.set(AlarmManager.RTC_WAKEUP, delay, PendingIntent.getBroadcast(context, 0, intent, 0));
    }
}
