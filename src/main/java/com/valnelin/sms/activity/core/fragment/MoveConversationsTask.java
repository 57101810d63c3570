/*
 * Performs a batch folder move inside a store transaction, built from the fields of a
 * MoveToPrivateTask. It updates each conversation's folder and hidden flag and writes the folder.
 * It then syncs the Android store when private is entered or left. Afterwards it removes the moved
 * rows, and when a non-inbox list is left empty, returns to the inbox.
 */
package com.valnelin.sms.activity.core.fragment;

import android.os.Handler;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.TransactionTask;

final class MoveConversationsTask extends TransactionTask {

    private final MoveToPrivateTask outer;
    /**
     * The number of list items left after the move, computed before it ran; 0 means the list
     * becomes empty.
     */
    private final int remaining;

    MoveConversationsTask(MoveToPrivateTask outer, int remaining) {
        this.outer = outer;
        this.remaining = remaining;
    }

    @Override
    protected void doInTransaction(MessageStore messageStore) {
        for (Conversation c : outer.conversations) {
            c.folder = outer.targetFolder;
            // Contacts are marked hidden only when moving into private (folder 1), and unhidden
            // for any other target.
            c.contact.hidden = outer.targetFolder == 1;
            messageStore.setConversationFolder(c.rowId, c.folder);
        }
        // conversations leaving the private folder go back to the Android store, those entering it are removed there
        if (outer.currentFolder == 1)
            AndroidUpdaterService.createConversations(outer.fragment.getActivity(), outer.conversations);
        else if (outer.targetFolder == 1)
            AndroidUpdaterService.deleteConversations(outer.fragment.getActivity(), outer.conversations);
        new MessageNotifier(outer.context).showMessageNotification();
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);
        // Rows are removed by each conversation's stored index.
        for (Conversation conversation : outer.conversations)
            outer.fragment.adapter.notifyItemRemoved(conversation.index);
        // For example, moving all 3 conversations out of the archive gives remaining 0. After 500
        // ms the inbox is shown, unless the activity is finishing by then.
        if (remaining == 0 && outer.fragment.listMode != 0) {
            final ConversationListActivity activity = (ConversationListActivity) outer.fragment.getActivity();
            new Handler().postDelayed(() -> {
                if (!activity.isFinishing())
                    activity.showInbox();
            }, 500L);
        }
    }

}
