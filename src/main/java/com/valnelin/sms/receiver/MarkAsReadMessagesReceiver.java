/*
 * Marks conversations as read when the mark-as-read action arrives. The ids come from either a
 * single-conversation extra or an array extra. A background task updates the app store under the
 * repository lock and, for each id, broadcasts event 8 and updates the system provider. It then
 * refreshes the message notification.
 */
package com.valnelin.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.thread.AsyncExecutorTask;

public final class MarkAsReadMessagesReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if ("com.valnelin.sms.ACTION_MARK_AS_READ_MESSAGES".equals(intent.getAction())) {
            long[] conversations;
            long conversationId = intent.getLongExtra("com.valnelin.sms.EXTRA_CONVERSATION_ID", -1);
            // A positive single id wins; the -1 default or any id of zero or below falls back to
            // the array extra. For example, an id of 7 gives {7}, and the array extra is not read.
            if (conversationId > 0) {
                conversations = new long[] { conversationId };
            } else {
                conversations = intent.getLongArrayExtra("com.valnelin.sms.EXTRA_CONVERSATIONS_ID");
            }
            // If neither extra supplies ids, no task is started and nothing changes.
            if (conversations != null) {
                final Context context2 = context;
                final long[] ids = conversations;
                AsyncExecutorService.startTask(context, new AsyncExecutorTask(16) {
                    @Override
                    public final Object doInBackground2() {
                        MessageRepository lockedStore = MessageRepository.ensureLockState();
                        try {
                            MessageStore store = lockedStore.acquire();
                            // The event broadcast and provider update run per id while the lock is
                            // still held, so each conversation is marked in the store before its
                            // event goes out.
                            for (long id : ids) {
                                store.markConversationRead(id);
                                MessageUtils.broadcastEvent(context2, 8, id);
                                AndroidUpdaterService.markConversation(context2, id);
                            }
                        } finally {
                            lockedStore.release();
                        }
                        // Runs after the lock is released, once every listed conversation has been
                        // marked read.
                        new MessageNotifier(context2).showMessageNotification();
                        return null;
                    }
                });
            }
        }
    }
}
