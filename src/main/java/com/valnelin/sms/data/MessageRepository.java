/*
 * Serializes access to a single lazily built MessageStore and offers helpers that turn messages
 * into stored items. Background work goes through execute or executeWithResult, which wrap a
 * callback in a locked runnable and hand it to the resource's executor. The saveSms and saveMms
 * methods instead hold the store directly between acquire and release. Received SMS and MMS PDUs
 * are converted into inbox items, with the received time shifted by an hour count from the
 * preferences. The task classes let callers implement only runInBackground, which receives the
 * store as the delivered value.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.telephony.SmsMessage;

import app.common.CharBufferText;
import app.common.TextAppender;

import com.valnelin.LockedResource;
import com.valnelin.LockedRunnable;
import com.valnelin.LockedRunnableDuplicate;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.fonts.AppPreferences;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * @see MessageStore
 */
public final class MessageRepository extends LockedResource<MessageStore> implements MessageSchema
{
    private static final MessageRepository instance = new MessageRepository();
    private MessageStore store;

    /**
     * Returns the shared instance only; no lock is taken or checked here.
     */
    public static MessageRepository ensureLockState()
    {
        return instance;
    }

    private MessageRepository()
    {
    }
    /**
     * @see LockedResource#compute()
     */
    @Override
    public MessageStore compute()
    {
        // The store is created on first use from the application object, then kept for every later
        // acquire.
        if (this.store == null)
            this.store = new MessageStore(SmartSMSApplication.getInstance());
        return store;
    }

    public static void execute(ResultCallback<?> callback)
    {
        instance.getLogger().execute(LockedRunnable.create(instance, callback));
    }

    public static void executeWithResult(ResultCallback<?> callback)
    {
        // Unlike execute, this variant runs under a wake lock tied to the callback's context and
        // wraps the callback with LockedRunnableDuplicate.
        instance.getLogger().executeWithWakeLock(callback.context, LockedRunnableDuplicate.create(instance, callback));
    }

    /**
     * @return SmsItem
     */
    public static SmsItem fromSmsMessages(SmsMessage... messages)
    {
        SmsItem sms = new SmsItem();
        // Expects at least one part; an empty array throws ArrayIndexOutOfBoundsException here.
        // The address and timestamp are taken from the first part only.
        SmsMessage main = messages[0];
        sms.address = main.getDisplayOriginatingAddress();
        if (messages.length == 1)
        {
            sms.setBody(main.getDisplayMessageBody());
        }
        else
        {
            // A multipart message is joined in array order, so the parts must arrive in sequence.
            TextAppender text = new CharBufferText();
            for (SmsMessage msg : messages)
                text.append(msg.getDisplayMessageBody());
            sms.setBody(text.toString());
        }
        AppPreferences prefs = AppPreferences.getInstance();
        // The preference is a number of hours: a value of 2 adds 7,200,000 ms to the timestamp,
        // and a negative value moves it back.
        long aHour = 60L * 60L * 1000L, adj = aHour * (long) prefs.getIntPreference("adjustmentTimeOfReceivedMessages");
        sms.date = main.getTimestampMillis() + adj;
        sms.read = false;
        // inbox
        sms.type = 1;
        sms.locked = false;
        sms.seen = false;
        return sms;
    }
    /**
     * @return MmsMessage
     */
    public static MmsMessage fromGoogleMessage(com.google.android.mms.pdu.MultimediaMessagePdu msg)
    {
        MmsMessage mms = new MmsMessage();
        mms.address = msg.getFrom() == null ? "" : msg.getFrom().getString();
        mms.setBody(msg.getSubject() == null ? "" : msg.getSubject().getString());
        AppPreferences prefs = AppPreferences.getInstance();
        long aHour = 60L * 60L * 1000L, adj = aHour * (long) prefs.getIntPreference("adjustmentTimeOfReceivedMessages");
        // The date is the current time plus the adjustment, not a time read from the PDU.
        mms.date = System.currentTimeMillis() + adj;
        mms.read = false;
        // inbox
        mms.type = 1;
        mms.locked = false;
        mms.seen = false;
        return mms;
    }
    /**
     * @return SmsItem
     */
    public static SmsItem saveSms(String address, String message)
    {
        MessageRepository repo = MessageRepository.instance;
        try
        {
            // The lock taken by acquire is released in the finally block even when a save throws,
            // so other users of the store are not blocked.
            MessageStore store = repo.acquire();
            SmsItem sms = createOutgoing(store.findOrCreateConversation(address, 1), address, message);
            store.saveSms(sms, 128);
            return sms;
        }
        finally
        {
            repo.release();
        }
    }
    /**
     * @return SmsItem
     */
    public static SmsItem createOutgoing(long threadId, String address, String message)
    {
        // Outgoing items are marked read and seen at creation and stamped with the current time.
        SmsItem sms = new SmsItem();
        sms.conversationId = threadId;
        sms.address = address;
        sms.date = System.currentTimeMillis();
        sms.read = true;
        // outbox
        sms.type = 4;
        sms.setBody(message);
        sms.locked = false;
        sms.seen = true;
        return sms;
    }
    /**
     * @return MmsMessage
     */
    public static MmsMessage saveMms(Context context, String address, String message, Attachment... attachments)
    {
        MessageRepository repo = instance;
        try
        {
            MessageStore store = repo.acquire();
            long threadId = store.findOrCreateConversation(address, 1);
            MmsMessage mms = new MmsMessage();
            mms.conversationId = threadId;
            mms.address = address;
            mms.date = System.currentTimeMillis();
            mms.read = true;
            // outbox
            mms.type = 4;
            // The details are built from the text, the first attachment (or null when there is
            // none) and the total attachment count.
            mms.setDetails(message, attachments.length > 0 ? attachments[0] : null, attachments.length);
            mms.locked = false;
            mms.seen = true;
            for (Attachment attachment : attachments)
            {
                if (!attachment.hasContent())
                    continue;
                File image = null;
                // An attachment without a path gets a new part file, and its path is filled in so
                // that the store saves the location that was written.
                if (attachment.path == null)
                    image = Attachment.newPartFile(context);
                else
                    image = attachment.file();
                if (attachment.path == null)
                    attachment.path = image.getAbsolutePath();
                Bitmap bitmap = attachment.loadImage();
                Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                // The format is fixed at JPEG, so the image is always written at quality 90.
                int quality = format == Bitmap.CompressFormat.JPEG ? 90 : 100;
                try
                {
                    OutputStream os = new BufferedOutputStream(new FileOutputStream(image));
                    bitmap.compress(format, quality, os);
                    os.flush();
                    os.close();
                }
                catch (IOException ignored)
                {
                }
            }
            store.saveMms(mms, 128, attachments);
            return mms;
        }
        finally
        {
            repo.release();
        }
    }

    public abstract static class ObjectTask extends ResultTask<Object>
    {
        public ObjectTask(Context context)
        {
            super(context);
        }
    }

    public abstract static class ResultTask<Result> extends UiCallback<Object, Result>
    {
        public ResultTask(Context context)
        {
            super(context);
        }

        public abstract void runInBackground(Object store);

        /**
         * Final so that subclasses cannot change delivery; the delivered object is the store and
         * goes straight to runInBackground.
         */
        @Override
        public final void deliver(Object store)
        {
            runInBackground(store);
        }
    }

    public abstract static class ActionTask extends ResultCallback<Object>
    {
        public ActionTask(Context context)
        {
            super(context);
        }

        public abstract void runInBackground(Object store);

        /**
         * As in ResultTask, delivery forwards the store to runInBackground; addToCache in
         * ContactLookup casts it to MessageStore there.
         */
        @Override
        public final void deliver(Object store)
        {
            runInBackground(store);
        }
    }
}
