/*
 * Handles an incoming SMS that was handed over with a wakeful intent. onStartCommand marks intents
 * that the system redelivers, and doWakefulWork skips those so one message is not processed twice.
 * For ACTION_SMS_RECEIVED, the message is rebuilt from its Bundle and saved to the app store.
 * Unless the give-up extra is set, it is also copied to the system store, announced by
 * notification, shown as a popup or turned into a screen wake-up depending on preferences, and
 * signalled to views. For BOOT_COMPLETED, only the message notification is shown again. prefs is
 * set in onCreate and read in doWakefulWork.
 */
package com.valnelin.sms.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.receiver.ClearAllLocksReceiver;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.WakeLocks;
import com.valnelin.utils.WakefulIntentService;

/**
 * Saves incoming SMS message from the broadcast receiver to the application database.
 */
public class ReceivedMessageSMSService extends WakefulIntentService implements MessageSchema {
    /**
     * Assigned in onCreate, which runs before any start command, so doWakefulWork always sees it
     * set.
     */
    private AppPreferences prefs;

    public ReceivedMessageSMSService() {
        super("ReceivedMessageSMS");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = AppPreferences.getInstance();
    }

    private static final String EXTRA_REDELIVERED = "com.valnelin.sms.EXTRA_REDELIVERED";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set on the intent itself, and only when the system hands it back after the service died
        // before finishing it.
        if ((flags & Service.START_FLAG_REDELIVERY) != 0 && intent != null) {
            // The marker is put on the intent before super queues it, so doWakefulWork later reads
            // it from the same intent.
            intent.putExtra(EXTRA_REDELIVERED, true);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected final void doWakefulWork(final Intent intent) {
        // redelivered message may cause double notifications and undesired
        // behaviour of the app.
        if (intent != null && !intent.getBooleanExtra(EXTRA_REDELIVERED, false)) {
           final String action = intent.getAction();

            if ("com.valnelin.sms.ACTION_SMS_RECEIVED".equals(action)) {
                try {
                    final Bundle smsBundle = intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE");
                    final SmsItem message;

                    // A missing or malformed bundle throws here and ends up in the catch below
                    // without saving anything.
                    message = Message.fromBundle(smsBundle).asSms();

                    // save message to the database
                    {
                        MessageRepository container = MessageRepository.ensureLockState();
                        try {
                            final MessageStore s = container.acquire();
                            // The message is stored before any notification or popup, so those
                            // read it from the store.
                            s.saveSms(message, 896);
                        } finally {
                            container.release();
                        }
                    }

                    // With give-up set, the message is only saved and views get event 2. There is
                    // no system copy, notification or popup.
                    final boolean giveUp = intent.getBooleanExtra("com.valnelin.sms.EXTRA_MESSAGE_GIVE_UP_AFTER_SAVING", false);

                    if (giveUp) {
                        // only notify about content change
                        MessageUtils.broadcastEvent(getApplicationContext(), 2, message.conversationId);
                    } else {
                    // also add message to the Android system store
                    // only if KitKat is present or preference is selected
                    final boolean pushNotifyOldPlatform = !PlatformCompat.atLeastKitKat &&
                            prefs.getBooleanPreference("disableStockNotifications");

                    if (PlatformCompat.atLeastKitKat || pushNotifyOldPlatform) {
                        // do not store system messages if message is hidden
                        if (!MessageUtils.isHidden(message)) {
                            AndroidUpdaterService.addMessages(getApplicationContext(), true, new SmsItem[]{message});
                        }
                    }

                    // check for default system settings if the notifications are turned on
                    if (prefs.getBooleanPreference("globalNotificationEnabled")) {
                        // Blocked messages are still saved, but they raise no notification.
                        if (!MessageUtils.isBlocked(message)) {
                            // show notification
                            MessageNotifier mn = new MessageNotifier(getApplicationContext());
                            mn.flags = 3;
                            mn.showMessageNotification();
                        }
                    }

                    // check for public/private notification
                    if (!prefs.getBooleanPreference("globalPrivacyMode")) {
                        // only notify about regular messages
                        if (MessageUtils.isRegular(message)) {
                            // The type bits are decided as follows. With popups off, type stays 0.
                            // On a locked device, it is 1 when the popup is allowed over
                            // activities, otherwise 2 if heads-up applies. Unlocked with Wi-Fi on,
                            // it is 2 if heads-up applies, else 1 when the popup is allowed over
                            // activities and the application is not ready. Unlocked with Wi-Fi
                            // off, it is 1. Each branch sets at most one bit, so type ends up as
                            // 0, 1 or 2.
                            int type = 0;
                                Context context = getApplicationContext();

                                // bit 1: popup activity, bit 2: on-screen popup
                                if (prefs.getBooleanPreference("globalPopupEnabled")) {
                                    final boolean popupOverActivity = prefs.getBooleanPreference("showPopupWhenInUse");
                                    final boolean headsUpNotify = prefs.getBooleanPreference("showHeadsUpNotification");
                                    // Heads-up counts only before Lollipop and only with its
                                    // preference set. On Lollipop and later a locked device
                                    // without the over-activity option gets type 0.
                                    final boolean showHeadsUp = !PlatformCompat.atLeastLollipop & headsUpNotify;

                                    if (PlatformCompat.getInstance().isLocked(context)) {
                                        if (!popupOverActivity) {
                                            if (showHeadsUp) {
                                                type |= 2;
                                            }
                                        } else {
                                            type |= 1;
                                        }
                                    } else if (PlatformCompat.getInstance().isWifiEnabled(context)) {
                                        if (showHeadsUp) {
                                            type |= 2;
                                        } else if (popupOverActivity) {
                                            if (!SmartSMSApplication.getInstance().ready) {
                                                type |= 1;
                                            }
                                        }
                                    } else {
                                        type |= 1;
                                    }
                                }

                                if ((type & 1) == 1) {
                                    context = getApplicationContext();
                                    // A partial wake lock is taken before the popup activity is
                                    // started from the application context.
                                    WakeLocks.acquirePartialWakeLock(context);
                                    context.startActivity(ActivityLauncher.popupNotificationIntent(context));
                                }
                                if ((type & 2) == 2) {
                                    context = getApplicationContext();
                                    Intent sintent = new Intent(context, OnScreenPopupNotificationService.class);
                                    context.startService(sintent);
                                }

                                // Only when no popup was chosen and a stock notification type is
                                // configured does the device get a full wake lock that turns the
                                // screen on. ClearAllLocksReceiver is then scheduled to clear the
                                // locks.
                                if (type == 0) {
                                final int stockNotificationType = prefs.getIntPreference("globalNotificationType");

                                if (stockNotificationType != 0) {
                                    WakeLocks.acquireFullWakeLock(getApplicationContext(), PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP);
                                    ClearAllLocksReceiver.scheduleClearLocks(getApplicationContext());
                                }
                            }
                        }
                    }

                    // dispatch event to notify the views
                    MessageUtils.broadcastEvent(getApplicationContext(), 2, message.conversationId);
                    }
                } catch (Exception e) {
                    Log.e("ReceivedMessageSMS", e.toString(), e);
                }
            } else if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                // after boot, show message notification if notifications are enabled
                final boolean notifyMessages = prefs.getBooleanPreference("globalNotificationEnabled");
                if(notifyMessages) {
                    MessageNotifier mn = new MessageNotifier(getApplicationContext());
                    mn.showMessageNotification();
                }
            }
        }
    }

}
