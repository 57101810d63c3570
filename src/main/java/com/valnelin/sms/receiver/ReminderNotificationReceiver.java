/*
 * Repeats the message notification as a reminder a limited number of times. scheduleReminder sets
 * a wall-clock wake-up alarm after the given seconds. When it fires, onReceive shows the
 * notification and schedules the next reminder with the count carried in the intent.
 * cancelReminder removes the pending alarm.
 */
package com.valnelin.sms.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.MessageNotifier;

public final class ReminderNotificationReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_REMIND_NOTIFICATION".equals(intent.getAction())) {
            MessageNotifier notifier = new MessageNotifier(context);
            notifier.flags = 5;
            notifier.showMessageNotification();
            // The interval and the already-decremented count come from the fired intent; a missing
            // extra reads as 0 and ends the chain.
            scheduleReminder(
                    context,
                    intent.getIntExtra("com.valnelin.sms.EXTRA_REMIND_FREQUENCY", 0),
                    intent.getIntExtra("com.valnelin.sms.EXTRA_REMIND_TIMES", 0));
        }
    }

    private static PendingIntent createReminderIntent(Context context, int seconds, int reminds) {
        Intent intent = new Intent(context, ReminderNotificationReceiver.class);
        intent.setAction("com.valnelin.sms.ACTION_REMIND_NOTIFICATION");
        intent.putExtra("com.valnelin.sms.EXTRA_REMIND_FREQUENCY", seconds);
        // The stored count is one less than passed. For example, reminds 3 fires and schedules
        // with 2, then 1, then 0, which schedules nothing, so three reminders are shown.
        intent.putExtra("com.valnelin.sms.EXTRA_REMIND_TIMES", reminds - 1);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void scheduleReminder(Context context, int seconds, int reminds) {
        // A zero interval or a zero count schedules nothing.
        if (reminds != 0 && seconds != 0) {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            long delay = System.currentTimeMillis() + seconds * 1000;
            alarmManager.set(AlarmManager.RTC_WAKEUP, delay, createReminderIntent(context, seconds, reminds));
        }
    }

    public static void cancelReminder(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The extras differ from the scheduled ones, but PendingIntent matching ignores extras, so
        // this finds and cancels the armed reminder.
        alarmManager.cancel(createReminderIntent(context, 0, 0));
    }
}
