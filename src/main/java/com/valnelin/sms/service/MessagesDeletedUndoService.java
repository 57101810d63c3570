/*
 * Restores messages that were removed by a delete. createIntent packs each message into a Bundle
 * inside an ArrayList extra. onHandleIntent rebuilds the messages and writes them back through
 * MessageUtils.updateMessages. It then sends event 8 for every affected thread, refreshes the
 * message notification and dismisses the undo bar with id 20.
 */
package com.valnelin.sms.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valnelin.notification.UndoBarNotification;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.util.MessageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Undoes delete. Allows to revert deletion.
 */
public final class MessagesDeletedUndoService extends IntentService {

    /**
     * Each message goes through toBundle here and through Message.fromBundle in onHandleIntent, so
     * the two conversions must stay symmetric. With no messages passed, the extra holds an empty
     * list.
     */
    public static Intent createIntent(Context context, Message... messages) {
        final Intent intent = new Intent(context, MessagesDeletedUndoService.class);
        final ArrayList<Bundle> bundles = new ArrayList<Bundle>();
        for (Message message : messages) {
            bundles.add(message.toBundle());
        }
        intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLES",bundles);
        return intent;
    }

    public MessagesDeletedUndoService() {
        super("MessagesDeletedUndoService");
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void onHandleIntent(Intent intent) {
        final Iterable<Bundle> bundles = intent.getParcelableArrayListExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLES");

        final List<Message> threads = new ArrayList<Message>();
        for (Bundle bundle : bundles) {
            threads.add(Message.fromBundle(bundle));
        }

        final Message[] messages = threads.toArray(new Message[threads.size()]);

        // Messages are written back before any event is sent, so views that reload on event 8
        // already see the restored rows.
        MessageUtils.updateMessages(this, messages);

        // Each thread id returned for the restored list gets one event 8.
        final long[] threadIds = MessageUtils.toThreadIdArray(threads);
        for (long threadId : threadIds) {
            MessageUtils.broadcastEvent(this, 8, threadId);
        }

        final MessageNotifier mn = new MessageNotifier(this);
        mn.showMessageNotification();

        UndoBarNotification.dismissUndo(this, 20);
    }

}
