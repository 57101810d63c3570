/*
 * Resends messages that failed to send, keeping a started service in the foreground while any such
 * messages exist. Each start and each ACTION_RETRY_SEND_MESSAGES broadcast queries the store on a
 * background task: with rows it shows a high-priority error notification offering retry and abort,
 * and it starts watching phone service state; with none it stops. A retry, from the notification,
 * from a local broadcast or from the radio returning to service, gives every listed message type
 * 4, saves it, broadcasts event 8 for its conversation, enqueues it with SendMessageSMSService and
 * then stops the service. onCreate must run before showRetryNotification, because it creates the
 * telephony, listener and receiver fields, and onDestroy unregisters them.
 */
package com.valnelin.sms.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.valnelin.list.CursorList;
import com.valnelin.notification.NotificationBuilders;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;

import java.util.List;

public final class WaitForResendMessageService extends Service {

    /**
     * Registered twice in onCreate, through MessageUtils and through the Context, and removed the
     * same two ways; the null check in onDestroy relies on this field being set only in onCreate.
     */
    BroadcastReceiver retryReceiver;
    /**
     * Only attached to telephony once showRetryNotification finds at least one message, so before
     * that no service-state callback triggers a resend.
     */
    PhoneStateListener phoneStateListener;
    TelephonyManager telephony;

    @Override
    public final IBinder onBind(final Intent intent) {
        // Binding is not supported; the service is only ever started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        this.telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        this.retryReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(final Context context, final Intent intent) {
                final String action = intent.getAction();

                // DO_NOW resends at once, MESSAGES re-queries and refreshes or drops the
                // notification, ABORT stops the service without resending anything; any other
                // action is ignored.
                if ("com.valnelin.sms.ACTION_RETRY_SEND_DO_NOW".equals(action)) {
                    sendPendingNow();
                } else if ("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES".equals(action)) {
                    showRetryNotification();
                } else if ("com.valnelin.sms.ACTION_RETRY_SEND_ABORT".equals(action)) {
                    abortRetry();
                }
            }
        };

        this.phoneStateListener = new PhoneStateListener() {
            @Override
            public final void onServiceStateChanged(final ServiceState serviceState) {
                // Other states, such as out of service or power off, are ignored, so the service
                // keeps waiting; each switch to in service starts a full resend pass.
                if (serviceState.getState() == ServiceState.STATE_IN_SERVICE)
                    sendPendingNow();
            }
        };

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.valnelin.sms.ACTION_RETRY_SEND_ABORT");
        filter.addAction("com.valnelin.sms.ACTION_RETRY_SEND_DO_NOW");
        filter.addAction("com.valnelin.sms.ACTION_RETRY_SEND_MESSAGES");
        // The receiver is registered for the service's whole life and removed in onDestroy: the
        // app's screens send these actions locally, the notification's buttons globally.
        MessageUtils.registerReceiverWithFilter(this, this.retryReceiver, filter);
        registerReceiver(this.retryReceiver, filter);
    }

    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start command repeats the query, so starting the service again while it runs only
        // refreshes the notification, or stops the service if nothing is left.
        showRetryNotification();
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again and re-checks the store.
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        if (this.phoneStateListener != null) {
            // LISTEN_NONE detaches the listener; this runs even if showRetryNotification never
            // attached it.
            this.telephony.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        this.phoneStateListener = null;

        if (this.retryReceiver != null) {
            MessageUtils.unregisterReceiver(this, this.retryReceiver);
            unregisterReceiver(this.retryReceiver);
        }
        this.retryReceiver = null;

        super.onDestroy();
    }

    final void showRetryNotification() {
        MessageRepository.execute(new MessageRepository.ActionTask(WaitForResendMessageService.this) {
            @Override
            public final void runInBackground(final Object result) {
                final MessageStore store = (MessageStore) result;
                // The list is closed in the finally block on every path, including when building
                // the notification throws.
                final CursorList<SmsItem> list = store.listFailedMessages();
                try {
                    if (list.size() > 0) {
                        telephony.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE);

                        final WaitForResendMessageService context = WaitForResendMessageService.this;

                        final AppPreferences.NotificationConfig options = AppPreferences.getInstance()
                                .getNotification("_error");

                        Notification notification;

                        final NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context);
                        // The "_error" notification options are applied first; the priority,
                        // category, auto-cancel and texts below are then set on the same builder.
                        MessageNotifier.applyNotificationOptions(context, builder, options, 0, System.currentTimeMillis(), false);
                        builder.setPriority(NotificationCompat.PRIORITY_HIGH);

                        builder.setCategory(NotificationCompat.CATEGORY_ERROR);
                        // Auto-cancel is off so a tap does not remove the notification; it goes
                        // away through stopForeground(true) in abortRetry.
                        builder.setAutoCancel(false);
                        builder.setContentTitle(context.getString(R.string.notify_send_error_title));

                        // The expanded BigTextStyle repeats the title and message and is only set
                        // on Jelly Bean or later.
                        if (PlatformCompat.atLeastJellyBean) {
                            final NotificationCompat.BigTextStyle notificationStyle = new NotificationCompat.BigTextStyle();
                            notificationStyle.setBigContentTitle(context.getString(R.string.notify_send_error_title));
                            notificationStyle.bigText(context.getString(R.string.notify_send_error_message));
                            builder.setStyle(notificationStyle);
                        }

                        builder.setContentText(context.getString(R.string.notify_send_error_message));
                        builder.setTicker(context.getString(R.string.notify_send_error_title));

                        final Intent retryNowIntent = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_DO_NOW");
                        // setPackage limits delivery of the broadcast to this app's own receivers.
                        retryNowIntent.setPackage(context.getPackageName());
                        // Both PendingIntents use request code 0, but their Intents differ by
                        // action, so they stay two separate PendingIntents.
                        final PendingIntent retryNow = PendingIntent.getBroadcast(context, 0, retryNowIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        final Intent stopRetryIntent = new Intent("com.valnelin.sms.ACTION_RETRY_SEND_ABORT");
                        stopRetryIntent.setPackage(context.getPackageName());
                        final PendingIntent stopRetry = PendingIntent.getBroadcast(context, 0, stopRetryIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);

                        // On older platforms the actions are not used: tapping the notification
                        // retries and dismissing it aborts.
                        if (PlatformCompat.atLeastJellyBean) {
                            builder.addAction(new NotificationCompat.Action(R.drawable.ic_av_replay_dark, context.getString(R.string.notification_retry), retryNow));
                            builder.addAction(new NotificationCompat.Action(R.drawable.ic_content_remove_dark, context.getString(R.string.notification_abort), stopRetry));
                        } else {
                            builder.setContentIntent(retryNow);
                            builder.setDeleteIntent(stopRetry);
                        }

                        notification = builder.build();

                        // startForeground needs a nonzero id; reusing 0x0e makes later calls
                        // replace the same notification.
                        startForeground(0x0e, notification);
                    } else {
                        // With nothing to resend the service stops instead of showing an empty
                        // error.
                        abortRetry();
                    }
                } finally {
                    list.close();
                }
            }
        });
    }

    final void sendPendingNow() {
        MessageRepository.executeWithResult(new MessageRepository.ActionTask(this) {
            @Override
            public final void runInBackground(final Object result) {
                final MessageStore store = (MessageStore) result;

                // The rows are copied into an ArrayList before the loop, which then changes and
                // saves each message.
                final List<SmsItem> itemList = store.listFailedMessages().toList().toArrayList();

                final WaitForResendMessageService context = WaitForResendMessageService.this;
                for (final SmsItem smsItem : itemList) {
                    smsItem.type = 4;
                    // Each message is saved with type 4 before the broadcast and before it is
                    // enqueued for sending.
                    store.saveSms(smsItem, 0);
                    MessageUtils.broadcastEvent(context, 8, smsItem.conversationId);
                    SendMessageSMSService.enqueueMessage(context, smsItem);
                }

                // The service stops after one pass, even when the list was empty; a new start is
                // needed to watch again.
                abortRetry();
            }
        });
    }

    /**
     * Reached from the abort action, from an empty query and from the end of each resend pass;
     * onDestroy then detaches the listener and receiver.
     */
    final void abortRetry() {
        stopForeground(true);
        stopSelf();
    }



}
