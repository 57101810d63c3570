/*
 * Fetches pending MMS through the system SmsManager and stores the result. A plain start lists the
 * pending content parts under the repository lock. For each part it asks SmsManager to download to
 * a per-message cache file, exposed through the FileProvider authority ending in ".mms". Each
 * request carries a one-shot PendingIntent that restarts this service with ACTION_MMS_DOWNLOADED
 * and the row id. That second pass reads the file, saves a RetrieveConf as a message with its text
 * and image attachments, removes the pending entry and notifies.
 */
package com.valnelin.sms.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.telephony.SmsManager;
import android.util.Log;

import com.google.android.mms.ContentType;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.GenericPdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.WakefulIntentService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the MMS that ReceivedMessageMMSService stored as pending content (MmsPart: data holds
 * the content location) through the system, which writes the retrieved message to the file shared
 * through the app's FileProvider and starts this service again with ACTION_MMS_DOWNLOADED.
 */
public final class DownloadMMSMessageService extends WakefulIntentService {

    public static Intent createIntent(Context context) {
        return new Intent(context, DownloadMMSMessageService.class);
    }

    public DownloadMMSMessageService() {
        super("DownloadMMSMessage");
    }

    @Override
    protected final void doWakefulWork(Intent intent) {
        if ("com.valnelin.sms.ACTION_MMS_DOWNLOADED".equals(intent.getAction())) {
            // A missing extra gives id 0.
            saveDownloaded(intent.getLongExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", 0));
            return;
        }
        final MmsMessage.MmsPart[] pending;
        // acquire and release always pair through try/finally so the lock is released even when
        // listing throws.
        final MessageRepository container = MessageRepository.ensureLockState();
        try {
            pending = container.acquire().listMmsContents();
        } finally {
            container.release();
        }
        for (MmsMessage.MmsPart part : pending) {
            final Intent downloaded = new Intent(this, DownloadMMSMessageService.class)
                    .setAction("com.valnelin.sms.ACTION_MMS_DOWNLOADED")
                    .putExtra("com.valnelin.sms.EXTRA_MESSAGE_ID", part.rowId);
            // The file name comes from the row id, so saveDownloaded can find the same file again
            // from the id alone.
            final Uri contentUri = FileProvider.getUriForFile(this, getPackageName() + ".mms", downloadFile(part.rowId));
            // The row id is used as the request code, so each part gets its own PendingIntent.
            // Without it, requests with the same action would share one.
            SmsManager.getDefault().downloadMultimediaMessage(this, part.data, contentUri, null,
                    PendingIntent.getService(this, (int) part.rowId, downloaded, PendingIntent.FLAG_ONE_SHOT));
        }
    }

    private File downloadFile(long id) {
        final File dir = new File(getCacheDir(), "mms");
        dir.mkdirs();
        return new File(dir, "download_" + id + ".pdu");
    }

    /**
     * A download that failed leaves no retrieve-conf to read: the MMS stays pending and is announced.
     */
    private void saveDownloaded(long id) {
        final File file = downloadFile(id);
        // pdu stays null when reading or parsing fails. The instanceof test below then treats that
        // the same as a PDU of another type.
        GenericPdu pdu = null;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The whole file is read at once into a buffer sized from its length.
            final byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            pdu = new PduParser(data, true).parse();
        } catch (IOException e) {
            Log.e("DownloadMMSMessage", e.toString());
        }
        // The file is deleted in every case, so a failed download is not read again.
        file.delete();
        if (!(pdu instanceof RetrieveConf)) {
            new MessageNotifier(this).showMmsNotification();
            return;
        }
        final MmsMessage message = MessageRepository.fromGoogleMessage((RetrieveConf) pdu);
        final List<Attachment> attachments = new ArrayList<Attachment>();
        final PduBody body = ((RetrieveConf) pdu).getBody();
        // A null body gives a message with no attachments.
        for (int i = 0; body != null && i < body.getPartsNum(); i++) {
            final PduPart part = body.getPart(i);
            // The content type bytes are turned into a String with the platform's default charset
            // before being compared.
            final String contentType = new String(part.getContentType());
            try {
                // Plain text is decoded with the part's own charset. Image parts are kept as raw
                // bytes, and every other content type is dropped.
                if (ContentType.TEXT_PLAIN.equals(contentType)) {
                    attachments.add(Attachment.fromText(new EncodedStringValue(part.getCharset(), part.getData()).getString()));
                } else if (ContentType.isImageType(contentType)) {
                    attachments.add(Attachment.fromBytes(this, part.getData()));
                }
            } catch (IOException e) {
                Log.e("DownloadMMSMessage", e.toString());
            }
        }
        final MessageRepository container = MessageRepository.ensureLockState();
        try {
            final MessageStore s = container.acquire();
            // The pending entry is deleted only after the message is saved, inside the same lock,
            // so a save that throws leaves it pending.
            s.saveMms(message, 896, attachments.toArray(new Attachment[attachments.size()]));
            s.deleteMmsContent(id);
        } finally {
            container.release();
        }
        MessageUtils.broadcastEvent(this, 2, message.conversationId);
        final MessageNotifier notifier = new MessageNotifier(this);
        notifier.flags = 3;
        notifier.showMessageNotification();
    }
}
