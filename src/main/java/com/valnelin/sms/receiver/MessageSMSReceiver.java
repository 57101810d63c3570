/*
 * Turns incoming SMS broadcasts into one SmsItem and hands it, as a bundle, to the received-SMS
 * service under a wake lock. On KitKat and later, SMS_DELIVER is handled normally. SMS_RECEIVED is
 * handled only when the app is not the default SMS app, and then the message is marked seen and
 * read and the service is told to give up after saving. Before KitKat, SMS_RECEIVED is handled in
 * full and the ordered broadcast may be aborted.
 */
package com.valnelin.sms.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.ReceivedMessageSMSService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.WakefulIntentService;

public final class MessageSMSReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.provider.Telephony.SMS_DELIVER".equals(action)) {
            forwardSms(context, intent, true);
        } else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
            // On KitKat and later the default app already gets SMS_DELIVER, so skipping
            // SMS_RECEIVED here keeps one message from being handled twice.
            if (PlatformCompat.atLeastKitKat) {
                if (!MessageUtils.isDefaultSmsApp(context)) {
                    forwardSms(context, intent, false);
                }
            } else {
                forwardSms(context, intent, true);
            }
        }
    }

    private void forwardSms(Context context, Intent intent, boolean allowDelayedSaving) {
        Intent implicit = new Intent("com.valnelin.sms.ACTION_SMS_RECEIVED");
        implicit.setClass(context, ReceivedMessageSMSService.class);
        SmsItem message = extractMessage(intent);
        // With delayed saving off, the message is stored as already seen and read, and the extra
        // tells the service to stop after saving it.
        if (!allowDelayedSaving) {
            message.seen = true;
            message.read = true;
            implicit.putExtra("com.valnelin.sms.EXTRA_MESSAGE_GIVE_UP_AFTER_SAVING", true);
        }
        implicit.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE", message.toBundle());
        WakefulIntentService.startWakefulService(context, implicit);
        // Only before KitKat is the broadcast aborted, when stock notifications are disabled or
        // the message is blocked, so later receivers do not get it.
        if (!PlatformCompat.atLeastKitKat
                && (AppPreferences.getInstance().getBooleanPreference("disableStockNotifications")
                        || MessageUtils.isBlocked(message))) {
            abortBroadcast();
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static SmsItem extractMessage(Intent intent) {
        SmsItem message;
        if (PlatformCompat.atLeastKitKat) {
            // A message can arrive as several PDUs; all parts go to fromSmsMessages together and
            // come back as one SmsItem.
            message = MessageRepository.fromSmsMessages(Telephony.Sms.Intents.getMessagesFromIntent(intent));
        } else {
            SmsMessage[] messages;
            // Before KitKat, each "pdus" entry is a raw byte array parsed one at a time into an
            // SmsMessage.
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            messages = new SmsMessage[pdus.length];
            for (int i = 0; i < messages.length; i++) {
                messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
            }
            message = MessageRepository.fromSmsMessages(messages);
        }
        return message;
    }
}
