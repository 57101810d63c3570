/*
 * Blocks or unblocks a group of conversations' contacts, all to the same value. onPreExecute sets
 * the in-memory blocked flag and redraws each conversation's row. doInTransaction then saves each
 * contact through the message store.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.util.TransactionTask;

final class BlockConversationTask extends TransactionTask {

    private final ConversationListFragment fragment;
    private final Conversation[] conversations;
    private final boolean block;

    BlockConversationTask(ConversationListFragment fragment, Conversation[] conversations, boolean block) {
        this.fragment = fragment;
        this.conversations = conversations;
        this.block = block;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Each conversation gets the same block value, even if their contacts started out
        // different; the caller picks that value from the first selected contact.
        for (Conversation c : conversations) {
            c.contact.blocked = block;
            fragment.adapter.notifySelectionChanged(c.index);
        }
    }

    @Override
    protected void doInTransaction(MessageStore messageStore) {
        // Writes the contacts updated in onPreExecute, so this assumes onPreExecute has already
        // run.
        for (Conversation c : conversations)
            messageStore.saveContact(c.contact);
    }
}
