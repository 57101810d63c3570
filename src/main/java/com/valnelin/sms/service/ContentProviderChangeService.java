/*
 * Imports into MessageStore the SMS and MMS messages that appeared in the Android provider after
 * the newest local message of each kind. The whole run holds the MessageRepository lock. For each
 * kind, the newest local date is looked up, provider rows of inbox or sent type with a later date
 * are read, and each one is saved locally, followed by an event broadcast for its conversation id.
 * Rows whose body is the placeholder text written by AndroidUpdaterService are skipped, so those
 * rows are never imported.
 */
package com.valnelin.sms.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;


import com.valnelin.list.CursorList;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageSchema;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.data.SmsStore;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.WakefulIntentService;
import com.valnelin.utils.DatabaseHelper;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public final class ContentProviderChangeService extends WakefulIntentService implements MessageSchema {

    public ContentProviderChangeService() {
        super("ContentProviderChange");
    }

    /**
     * Returns the largest date among local Message rows whose ct_t equals the given value, or 0
     * when the query returns no row.
     */
    private static long latestDateOf(MessageStore messageStore, String providerAuthority) {
        final SQLiteDatabase db = messageStore.getDatabase();
        final Cursor cursor = db.query("Message", new String[]{"MAX(date)"}, "ct_t=?", DatabaseHelper.toStringArray(providerAuthority), null, null, null);
        try { // close cursor on out-of-memory error
            if (!cursor.moveToNext()) {
                return 0L;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    @Override
    protected final void doWakefulWork(Intent intent) {
        final Context context = getApplicationContext();

        final MessageRepository messageRepo = MessageRepository.ensureLockState();
        try {
            MessageStore messageStore = messageRepo.acquire();
            // Restore SMS
            final long latestSmsDate = latestDateOf(messageStore, "sms");

            SmsStore smsStore = new SmsStore(context);
            // Uses a strict greater-than on the date, so a provider message dated exactly at the
            // local maximum is not imported again.
            final String selectionString = SmsStore.dateColumn + ">? AND (" + SmsStore.typeColumn + "=? OR " + SmsStore.typeColumn + "=?)";
            Cursor cursor = smsStore.resolver.query(SmsStore.smsUri, SmsStore.smsProjection, selectionString,
                    DatabaseHelper.toStringArray(latestSmsDate, SmsStore.TYPE_INBOX, SmsStore.TYPE_SENT), "_id");
            if (null == cursor) {
                final String message = "Uri " + SmsStore.smsUri + " has not been found on device";
                CrashReporter.log(message);
            }
            CursorList<SmsItem> smsItems = new SmsStore.SmsCursorMapper(cursor);
            try { // close smsItems on out-of-memory error
                for (final SmsItem sms : smsItems) {
                    if (!"... updating ...".equals(sms.body)) {
                        // The provider's row id is replaced by -1 before the message is saved into
                        // the local store.
                        sms.rowId = -1L;
                        messageStore.saveSms(sms, 128);
                        MessageUtils.broadcastEvent(context, 31, sms.conversationId);
                    }
                }
            }
            finally {
                smsItems.close();
            }

            // Restore MMS
            final long latestMmsDate = latestDateOf(messageStore, "mms") / 1000;

            Cursor mmsCursor = smsStore.resolver.query(SmsStore.mmsUri, SmsStore.mmsProjection,
                SmsStore.dateColumn + ">? AND (" + SmsStore.msgBoxColumn + "=? OR " + SmsStore.msgBoxColumn + "=?)",
                    DatabaseHelper.toStringArray(latestMmsDate, SmsStore.TYPE_INBOX, SmsStore.TYPE_SENT), "_id");
            CursorList<MmsMessage> mmss = smsStore.new MmsCursorMapper(mmsCursor);
            try { // close mmss on out-of-memory error
                for (final MmsMessage mms : mmss) {
                    try {
                        // Each part becomes an attachment, built from its URI when it has one and
                        // otherwise from its text, and then gets the part's text and name. An
                        // IOException is logged and skips that MMS only, so it is not saved and
                        // the loop goes on.
                        List<SmsStore.MessagePart> parts = smsStore.getMmsParts(mms.rowId);
                        List<Attachment> attachments = new LinkedList<Attachment>();
                        for (final SmsStore.MessagePart part : parts) {
                            Attachment attachment;
                            if (part.uri != null) {
                                attachment = Attachment.fromUri(context, part.uri);
                            } else {
                                attachment = Attachment.fromText(part.text);
                            }
                            attachment.text = part.text;
                            attachment.name = part.name;
                            attachments.add(attachment);
                        }
                        mms.rowId = -1L;
                        messageStore.saveMms(mms, 128,
                                attachments.toArray(new Attachment[attachments.size()]));
                        MessageUtils.broadcastEvent(context, 31, mms.conversationId);
                    } catch (IOException ex) {
                        Log.e("ContentProviderChange", ex.toString());
                    }
                }
            }
            finally {
                mmss.close();
            }
        } finally {
            // The lock is held from before the SMS phase until after the MMS phase, so both
            // imports see the same local maximum dates.
            messageRepo.release();
        }
    }

}
