/*
 * Moves one swiped conversation on the calling thread, reloads the list right away, and shows an
 * undo bar that can move it back.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.utils.UndoBar;
import com.valnelin.views.list.SwipeController;

final class ConversationSwipeDismissListener implements SwipeController.DismissCallback {

    private final ConversationListFragment fragment;

    @Override
    public void dismiss(int position) {
        ConversationListFragment fragment1 = fragment;
        Conversation conversation = fragment1.adapter.getConversation(position);
        // The starting folder is kept for the undo callback.
        int oldFolder = conversation.folder;
        // Both values stay 0 when listMode is outside 0 to 2.
        int newFolder = 0, text = 0;
        // inbox conversations are archived, private and archived ones go back to the inbox
        switch (fragment1.listMode) {
            case 0:
                newFolder = 2;
                text = R.string.undo_archived;
                break;
            case 1:
            case 2:
                newFolder = 0;
                text = R.string.undo_restored;
                break;
        }
        // Memory is updated before the store write, so the conversation object and the database
        // agree after the write.
        conversation.folder = newFolder;
        final MessageRepository repository = MessageRepository.ensureLockState();
        try {
            // The repository is released in finally even if acquiring or writing fails.
            final MessageStore messageStore = repository.acquire();
            messageStore.setConversationFolder(conversation.rowId, newFolder);
        } finally {
            repository.release();
        }
        ConversationListFragment.ConversationAdapter adapter = (ConversationListFragment.ConversationAdapter) fragment1.adapter;
        // Re-queries and runs onLoaded directly instead of through a reload, so the swiped row is
        // gone before the undo bar appears.
        adapter.setItems(adapter.queryItems());
        adapter.onLoaded();
        // A conversation leaving the private folder (listMode 1) is recreated in the Android
        // store, as MoveConversationsTask does for batch moves.
        if (fragment1.listMode == 1)
            AndroidUpdaterService.createConversations(fragment1.getActivity(), conversation);
        new MessageNotifier(fragment1.getContext()).showMessageNotification();
        UndoBar undoBar = fragment1.undoBar;
        undoBar.message = undoBar.context.getString(text);
        // The destination is passed first and the start folder second. With UndoMoveCallback's
        // parameter order, this makes undo move the conversation from where the swipe put it back
        // to where it was.
        undoBar.listener = new UndoMoveCallback(fragment1, newFolder, oldFolder, conversation);
        undoBar.show();
    }

    ConversationSwipeDismissListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

}
