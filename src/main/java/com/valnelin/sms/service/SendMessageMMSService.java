/*
 * Sends an MMS and records the result in the message store. send packs the message and the current
 * toast preference into an ACTION_SEND_MESSAGE intent and starts the service wakefully.
 * doWakefulWork handles that action in one of two ways. When the APN is invalid, it marks the
 * message failed with type 5 and event 16. Otherwise it builds a request from the APN values and
 * stored attachments and hands it to a transaction object. The request carries a one-shot
 * PendingIntent to MessageMMSStatusReceiver that holds the original extras.
 * ACTION_CALLBACK_UPDATE_MESSAGE then saves the final type, notifies views and may show a toast.
 */
package com.valnelin.sms.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.app.wifi.ApnManager;
import com.app.wifi.c_2;
import com.app.wifi.e;
import com.app.wifi.g;
import com.google.android.apn.ApnEntry;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.receiver.MessageMMSStatusReceiver;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.WakefulIntentService;

import java.util.ArrayList;
import java.util.List;

public class SendMessageMMSService extends WakefulIntentService {
    private AppPreferences prefs;
    /**
     * A counter per service instance that makes each status PendingIntent distinct. It starts at 1
     * again whenever a new instance is created.
     */
    private int requestCode = 1;

    public static void send(final Context context, MmsMessage message) {
        // The preference is read when sending is queued, and the callback uses that value even if
        // the setting changes later.
        final boolean showToastOnSent = AppPreferences.getInstance().getBooleanPreference("showToastOnSent");
        Intent service = new Intent(context, SendMessageMMSService.class);
        service.setAction("com.valnelin.sms.ACTION_SEND_MESSAGE");
        service.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE", message.toBundle());
        service.putExtra("com.valnelin.sms.EXTRA_SHOW_TOAST_ON_SENT", showToastOnSent);
        startWakefulService(context, service);
    }

    public SendMessageMMSService() {
        super("SendMessageMMSService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        prefs = AppPreferences.getInstance();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected final void doWakefulWork(final Intent intent) {
        final String action = intent.getAction();

        if ("com.valnelin.sms.ACTION_SEND_MESSAGE".equals(action)) {
            final Bundle messageBundle = intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE");
            MmsMessage message = MmsMessage.fromBundle(messageBundle).asMms();

            // load the APN settings
            ApnEntry apn = ApnManager.getApn(this);
            // On an invalid APN, nothing is sent. The user gets a toast and the conversation list,
            // and the message is saved with type 5 and event 16, the same values the callback uses
            // for a failed send.
            if (!apn.isValid()) {
                // display error message and go back to the conversations
                DelayedTask.showToast(this, getString(R.string.mms_invalid_apn), Toast.LENGTH_LONG);

                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service
                // rather than an activity context.
                startActivity(ActivityLauncher.conversationListIntent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                {
                    final MessageRepository container = MessageRepository.ensureLockState();
                    try {
                        final MessageStore s = container.acquire();
                        message.type = 5;
                        s.saveMms(message, 128, new Attachment[0]);
                    } finally {
                        container.release();
                    }
                }

                // dispatch event to notify the views
                MessageUtils.broadcastEvent(this, 16, message.conversationId);
            } else {
                // prepare for sending
                e settings = new e();
                // Only the APN's mmsc, proxy and port and the requestDeliveredReport preference
                // vary between sends. Every other value assigned here is constant.
                settings.a = apn.mmsc;
                settings.b = apn.proxy;
                settings.c = apn.port;
                settings.g = false;
                settings.h = prefs.getBooleanPreference("requestDeliveredReport");
                settings.i = false;
                settings.j = false;
                settings.k = false;
                settings.n = true;
                settings.o = 3;
                settings.q = null;
                Intent receiver = new Intent(this, MessageMMSStatusReceiver.class);
                // All extras of the incoming intent, including the message bundle and the toast
                // flag, are copied so the status receiver gets them back.
                receiver.putExtras(intent);
                receiver.setAction("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_MMS_SENT");

                // restart the counter
                if (requestCode > Short.MAX_VALUE) {
                    requestCode = 1;
                }

                // generate unique request code for correct pending intents computation
                settings.r = PendingIntent.getBroadcast(this, requestCode++,
                        receiver, PendingIntent.FLAG_ONE_SHOT);

                // prepare the message
                final c_2 sendRequest = new c_2(message.body, message.address, message.body);
                sendRequest.h = 0;
                sendRequest.g = true;

                {
                    final MessageRepository container = MessageRepository.ensureLockState();
                    try {
                        final MessageStore s = container.acquire();
                        // Parts are loaded by the message's row id, and fillMessageParts runs
                        // while the store lock is still held.
                        final Iterable<Attachment> attachments = s.getMmsParts(message.rowId);

                        fillMessageParts(sendRequest, attachments);
                    } finally {
                        container.release();
                    }
                }

                // send message
                g transaction = new g(this, settings);
                transaction.a(sendRequest);
            }
        } else if ("com.valnelin.sms.ACTION_CALLBACK_UPDATE_MESSAGE".equals(action)) {
            // Sent callback: the stored message is saved again with type 2 and views get event 1,
            // or with type 5 and event 16 when the system reports a failure.
            final Bundle messageBundle = intent.getBundleExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE");
            final MmsMessage message = MmsMessage.fromBundle(messageBundle).asMms();
            // A missing result code defaults to RESULT_OK, so the message then counts as sent.
            final boolean sent = intent.getIntExtra("com.valnelin.sms.EXTRA_RESULT_CODE", Activity.RESULT_OK) == Activity.RESULT_OK;

            {
                final MessageRepository container = MessageRepository.ensureLockState();
                try {
                    final MessageStore s = container.acquire();
                    // A successful send is stored as type 2 with event 1, and a failure as type 5
                    // with event 16.
                    message.type = sent ? 2 : 5;
                    s.saveMms(message, 128, new Attachment[0]);
                } finally {
                    container.release();
                }
            }

            // dispatch event to notify the views
            MessageUtils.broadcastEvent(this, sent ? 1 : 16, message.conversationId);

            // A missing toast flag defaults to true. A failed send never shows the toast.
            final boolean show_on_sent = intent.getBooleanExtra("com.valnelin.sms.EXTRA_SHOW_TOAST_ON_SENT",true);

            // display toast if not disabled
            if (sent && show_on_sent) {
                DelayedTask.showToast(this, getString(R.string.message_sent), Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Only attachments with content are used. Their content types and loaded images are collected
     * into two arrays of equal length, so that index i of one matches index i of the other. No
     * attachments with content gives two empty arrays.
     */
    private static void fillMessageParts(final c_2 request, final Iterable<Attachment> attachments) {
        final List<String> contentTypes = new ArrayList<String>();
        final List<Bitmap> images = new ArrayList<Bitmap>();

        for (Attachment a : attachments) {
            if (a.hasContent()) {
                contentTypes.add(a.contentType());
                images.add(a.loadImage());
            }
        }

        request.e = contentTypes.toArray(new String[contentTypes.size()]);
        request.d = images.toArray(new Bitmap[images.size()]);
    }

}
