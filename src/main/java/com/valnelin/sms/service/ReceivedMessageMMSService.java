/*
 * Stores an incoming MMS notification indication that arrives as raw PDU bytes in the "data"
 * extra. The bytes are parsed, and only message type 130 is handled. From that PDU the sender,
 * subject, size and content location are copied into an MmsPart and saved in the message store
 * under the repository lock. The service then either starts DownloadMMSMessageService, when both
 * the auto-download preference and FeatureFlags.mmsDownloadEnabled are set, or shows the MMS
 * notification. The work runs inside a WakefulIntentService.
 */
package com.valnelin.sms.service;

import android.content.Intent;
import android.util.Log;

import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduParser;
import com.valnelin.SqlPreferences;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.WakefulIntentService;

/**
 * Saves incoming MMS message in the app database.
 */
public final class ReceivedMessageMMSService extends WakefulIntentService {

    public ReceivedMessageMMSService() {
        super("ReceivedMessageMMS");
    }

    @Override
    protected final void doWakefulWork(Intent intent) {
        // A null intent or any other action is ignored.
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.valnelin.sms.ACTION_MMS_RECEIVED".equals(action)) {
                final byte[] buffer = intent.getByteArrayExtra("data");
                final PduParser parser = new PduParser(buffer, false);
                final GenericPdu pdu = parser.parse();
                // A PDU the parser cannot read is dropped like one of any other type.
                final int messageType = pdu == null ? 0 : pdu.getMessageType();

                // Any message type other than 130, including the 0 used for an unparsable PDU,
                // matches no case and is dropped.
                switch (messageType) {
                    // notification indication PDU
                    case 130:
                        try {
                            final NotificationInd notification = (NotificationInd) pdu;
                            // A missing sender is stored as an empty string.
                            final String sender = notification.getFrom() == null ? "" : notification.getFrom().getString();
                            // A missing subject is stored as an empty string.
                            final String subject = notification.getSubject() == null ? "" : notification.getSubject().getString();
                            final long size = notification.getMessageSize();
                            byte[] content;

                            content = notification.getContentLocation();
                            // a trailing '=' means the second part has to be appended
                            if (61 == content[content.length - 1]) {
                                final byte[] quot = notification.getTransactionId();
                                final byte[] merges = new byte[content.length + quot.length];
                                System.arraycopy(content, 0, merges, 0, content.length);
                                System.arraycopy(quot, 0, merges, content.length, quot.length);
                                content = merges;
                            }

                            {
                                final MessageRepository container = MessageRepository.ensureLockState();
                                // The part's fields hold the notification values as they are
                                // assigned below: name receives the sender, contentType the
                                // subject, and data the content location.
                                final MmsMessage.MmsPart mmsPart = new MmsMessage.MmsPart();
                                try {
                                    final MessageStore s = container.acquire();
                                    mmsPart.name = sender;
                                    mmsPart.contentType = subject;
                                    // The bytes are decoded with the platform default charset.
                                    mmsPart.data = new String(content);
                                    mmsPart.size = size;
                                    s.saveMmsContent(mmsPart);
                                } finally {
                                    container.release();
                                }
                            }

                            final AppPreferences prefs = AppPreferences.getInstance();
                            final SqlPreferences sysPrefs = prefs.getPreferences("Preferences");

                            // Auto-download needs both the stored preference and the feature flag.
                            // Otherwise the user is only told through the MMS notification.
                            if (sysPrefs.getBoolean("mmsAutoDownload", false) && FeatureFlags.mmsDownloadEnabled) {
                                startService(DownloadMMSMessageService.createIntent(this));
                            } else {
                                final MessageNotifier mn = new MessageNotifier(this);
                                mn.showMmsNotification();
                            }
                        } catch (RuntimeException e) {
                            Log.e("ReceivedMessageMMS", e.getMessage(), e);
                        }
                        break;
                }
            }
        }
    }

}
