/*
 * Deletes the messages of the given conversations and then updates the conversation list. In the
 * background, under the repository lock and inside one transaction, each conversation's messages
 * are deleted from the store and AndroidUpdaterService deletes the conversations. onUpdate then
 * removes emptied rows from the list adapter, checks half a second later whether to switch to the
 * inbox, and refreshes the message notification.
 */
package com.valnelin.sms.util;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.activity.message.ConversationListAdapter;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.thread.AsyncExecutorTask;

public final class MessageUpdateTask extends AsyncExecutorTask {

    private final boolean resendFlag;
    /**
     * Varargs; with none given no messages are deleted, but AndroidUpdaterService is still called
     * with an empty array.
     */
    private final Conversation[] updatedMessages;

    public MessageUpdateTask(final boolean resendFlag, final Conversation... updatedMessages) {
        this.resendFlag = resendFlag;
        this.updatedMessages = updatedMessages;
    }

    @Override
    public final Object doInBackground2() {
        final MessageRepository dataLock = MessageRepository.ensureLockState();

        final MessageStore store = dataLock.acquire();
        final SQLiteDatabase db = store.getDatabase();
        try {
            db.beginTransaction();

            // resendFlag only chooses whether flag 16 is passed to each deleteMessages call.
            final int deleteFlags = (resendFlag ? 16 : 0);
            for (final Conversation item : updatedMessages) {
                store.deleteMessages(item, deleteFlags);
            }

            // Runs inside the transaction; if it throws, setTransactionSuccessful is skipped and
            // endTransaction rolls back the store deletions.
            AndroidUpdaterService.deleteConversations(
                    host.getService(), updatedMessages);

            db.setTransactionSuccessful();
        } finally {
            // The transaction ends before the lock is released, so the commit or rollback happens
            // while the lock is still held.
            db.endTransaction();
            dataLock.release();
        }
        return null;
    }

    @Override
    public final void onUpdate(final Object obj) {
        super.onUpdate(obj);
        final FragmentActivity activity = host.getHostActivity();
        final AsyncExecutorService service = host.getService();
        // The list is only updated when an activity is attached and it is a
        // ConversationListActivity.
        if (this.hasActivity() && activity instanceof ConversationListActivity) {
            final ConversationListActivity conversationActivity = (ConversationListActivity) activity;
            final ConversationListAdapter adapter = conversationActivity.getConversationFragment().adapter;

            for (final Conversation item : updatedMessages) {
                // Only conversations whose messageCount is 0 are removed, each at the adapter
                // position given by its index.
                if (item.messageCount == 0) {
                    adapter.notifyItemRemoved(item.index);
                }
            }

            // After 500 ms, if the adapter is empty, the inbox is shown unless the fragment's
            // listMode is 0 (the inbox). A missing fragment counts as -1. new Handler() binds to the
            // calling thread's looper.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (adapter.getItemCount() == 0) {
                        final int count;
                        if (conversationActivity.conversationFragment != null) {
                            count = conversationActivity.conversationFragment.listMode;
                        } else {
                            count = -1;
                        }

                        if (count != 0) {
                            conversationActivity.showInbox();
                        }
                    }
                }
            }, 500);
        }

        // Runs whether or not an activity is attached.
        new MessageNotifier(service).showMessageNotification();
    }
}
