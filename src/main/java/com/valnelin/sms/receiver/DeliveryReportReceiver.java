/*
 * Base class for the SMS and MMS status receivers, which call notifyDelivered when a delivery
 * report arrives. The method runs on the async executor. Under the repository lock it marks the
 * message delivered both on the passed object and in the store, then broadcasts event 8 for the
 * conversation. If the notifyOnDelivered preference is on, it posts a low-priority delivery
 * notification built from the "_delivered" notification settings.
 */
package com.valnelin.sms.receiver;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.notification.NotificationBuilders;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.thread.AsyncExecutorTask;

public abstract class DeliveryReportReceiver extends BroadcastReceiver {

    /**
     * Returns at once; all work runs in the background task. The passed message is changed in
     * place, its delivered field set to true.
     */
    protected final void notifyDelivered(final Context context, final Message message) {
        AsyncExecutorService.startTask(context, new AsyncExecutorTask(16) {
            @Override
            public final Object doInBackground2() {
                MessageRepository lockedStore = MessageRepository.ensureLockState();
                try {
                    MessageStore store = lockedStore.acquire();
                    // The in-memory flag and the store row, found by rowId, are updated together
                    // while the lock is held.
                    message.delivered = true;
                    store.markDelivered(message.rowId);
                } finally {
                    lockedStore.release();
                }
                Context context2 = service;
                MessageUtils.broadcastEvent(context2, 8, message.conversationId);
                AppPreferences preferences = AppPreferences.getInstance();
                if (preferences.getBooleanPreference("notifyOnDelivered")) {
                    AppPreferences.NotificationConfig config = preferences.getNotification("_delivered");
                    String address = message.address;
                    NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context2);
                    builder.setPriority(Notification.PRIORITY_LOW);
                    builder.setCategory(Notification.CATEGORY_MESSAGE);
                    String ticker;
                    // The contact title for the sender's number appears only when the config
                    // allows showing the sender; otherwise a generic private text is used as
                    // ticker and content text.
                    if (MessageNotifier.canShowSender(config)) {
                        ticker = context2.getString(R.string.notify_delivered_message, ContactLookup.getInstance().lookupByNumber(address).title);
                    } else {
                        ticker = context2.getString(R.string.notify_delivered_message_private);
                    }
                    long timestamp = System.currentTimeMillis();
                    // Applies the delivered-notification settings with a count of 1 and the
                    // current time.
                    MessageNotifier.applyNotificationOptions(
                            context2,
                            builder,
                            config,
                            1,
                            timestamp,
                            true);
                    builder.setTicker(ticker);
                    // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before a new
                    // one is made for this notification.
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            context2,
                            0,
                            new Intent(),
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    builder.setContentTitle(context2.getString(R.string.notify_delivered_title));
                    builder.setContentText(ticker);
                    builder.setContentIntent(pendingIntent);
                    builder.setAutoCancel(true);
                    // Every delivery notification is posted under the same fixed id, 13.
                    MessageNotifier.postNotification(context2, 13, builder.build());
                }
                return null;
            }
        });
    }
}
