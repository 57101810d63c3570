/*
 * Moves a swiped conversation back when the user taps undo on the undo bar.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.Conversation;
import com.valnelin.utils.UndoBar;

final class UndoMoveCallback implements UndoBar.UndoBarListener {

    private final ConversationListFragment fragment;
    private final int oldFolder;
    private final int newFolder;
    private final Conversation conversation;

    /**
     * The swipe listener passes its destination as oldFolder and its start folder as newFolder.
     */
    UndoMoveCallback(ConversationListFragment fragment, int oldFolder, int newFolder, Conversation conversation) {
        this.fragment = fragment;
        this.oldFolder = oldFolder;
        this.newFolder = newFolder;
        this.conversation = conversation;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void onUndo() {
        // Moves the conversation out of oldFolder (where the swipe put it) into newFolder (where
        // it started), by way of MoveToPrivateTask.
        fragment.moveConversations(oldFolder, newFolder, conversation);
    }

}
