/*
 * Keeps one alarm armed for the earliest scheduled message and sends that message when the alarm
 * fires. rescheduleSendAlarms cancels the current alarm, then in the background asks the store for
 * the next scheduled entry and arms an alarm at its date carrying its id, address and body. When
 * the alarm fires and this app is the default SMS app, the message is saved and queued with the
 * SMS send service, its scheduled entry is deleted, and the next alarm is armed. Otherwise a toast
 * reports the abort.
 */
package com.valnelin.sms.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.thread.AsyncExecutorTask;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.PlatformCompat;

public final class ScheduleSendReceiver extends BroadcastReceiver {

    public static void rescheduleSendAlarms(final Context context) {
        // Cancel first so that if nothing is scheduled any more, no stale alarm remains.
        cancelSendAlarm(context);
        MessageRepository.execute(new MessageRepository.ActionTask(context) {
            @Override
            public final void runInBackground(Object store) {
                // Only the earliest entry gets an alarm; later ones are armed in turn as each one
                // is sent.
                Message.MessageKey scheduled = ((MessageStore) store).getNextScheduled();
                if (scheduled != null) {
                    Context context = this.context;
                    Intent intent = new Intent(context, ScheduleSendReceiver.class);
                    intent.setAction("com.valnelin.sms.ACTION_SCHEDULE_SEND");
                    intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", scheduled.rowId);
                    intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_ADDRESS", scheduled.address);
                    intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY", scheduled.body);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    // The alarm fires at the scheduled entry's date.
                    PlatformCompat.getInstance().scheduleAlarm(context, pendingIntent, scheduled.date);
                }
            }
        });
    }

    public static void cancelSendAlarm(Context context) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ScheduleSendReceiver.class);
        intent.setAction("com.valnelin.sms.ACTION_SCHEDULE_SEND");
        // Same action, component and request code as the armed alarm, so this matches it whatever
        // its extras.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.cancel(pendingIntent);
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_SCHEDULE_SEND".equals(intent.getAction())) {
            // When not the default app, the entry is neither sent nor deleted, and this path sets
            // no new alarm.
            if (!MessageUtils.isDefaultSmsApp(context)) {
                DelayedTask.showToast(context, context.getString(R.string.message_scheduled_sent_abort), Toast.LENGTH_LONG);
            } else {
                // Address and body come from the intent, so the text sent is the one captured when
                // the alarm was armed.
                final long messageId = intent.getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", 0);
                final String address = intent.getStringExtra("com.valnelin.sms.EXTRA_MESSAGE_ADDRESS");
                final String body = intent.getStringExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY");
                AsyncExecutorService.startTask(context, new AsyncExecutorTask(16) {
                    @Override
                    public final Object doInBackground2() {
                        Context context2 = service;
                        // The message is saved and queued before its scheduled row is deleted.
                        SendMessageSMSService.enqueueMessage(context2, MessageRepository.saveSms(address, body));
                        MessageRepository lockedStore = MessageRepository.ensureLockState();
                        try {
                            MessageStore store = lockedStore.acquire();
                            store.deleteScheduled(messageId);
                        } finally {
                            lockedStore.release();
                        }
                        // After this entry is deleted, the next scheduled message gets its alarm,
                        // so the chain continues.
                        rescheduleSendAlarms(context2);
                        return null;
                    }
                });
            }
        }
    }
}
