/*
 * KitKat overrides: exact wake-up alarms and bitmap sizes taken from the whole allocation.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
class KitKatCompat extends JellyBeanMr1Compat {

    @Override
    public final void scheduleAlarm(Context context, PendingIntent operation, long triggerTime) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.RTC_WAKEUP, triggerTime, operation);
    }

    @Override
    public final int getBitmapSize(Bitmap bitmap) {
        // Counts the full allocated buffer, which can exceed getByteCount for a reused bitmap.
        return bitmap.getAllocationByteCount();
    }
}
