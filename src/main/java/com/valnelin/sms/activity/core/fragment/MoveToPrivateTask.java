/*
 * Starts a batch folder move from the main thread once its background step posts a result. The
 * four fields are read directly by the MoveConversationsTask it creates.
 */
package com.valnelin.sms.activity.core.fragment;

import android.content.Context;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;

/**
 * Gate before a batch move. runInBackground always posts TRUE, so the move proceeds.
 */
final class MoveToPrivateTask extends MessageRepository.ResultTask {

    final ConversationListFragment fragment;
    final Conversation[] conversations;
    /**
     * The folder the conversations move into; MoveConversationsTask compares it and currentFolder
     * with 1 to decide the Android store sync.
     */
    final int targetFolder;
    final int currentFolder;

    MoveToPrivateTask(ConversationListFragment fragment, Context context, int targetFolder,
                      Conversation[] conversations, int currentFolder) {
        super(context);
        this.fragment = fragment;
        this.targetFolder = targetFolder;
        this.conversations = conversations;
        this.currentFolder = currentFolder;
    }

    @Override
    public void runInBackground(Object store) {
        postResult(Boolean.TRUE);
    }

    @Override
    public void onResult(Object result) {
        if (!(Boolean) result) {
            StyledDialogBuilder.licenseErrorDialog(fragment.getActivity(), fragment.getString(R.string.pro_private)).show2();
        } else {
            // Counted before any row is removed; for example, 5 items with 2 being moved gives 3.
            final int remaining = fragment.adapter.getItemCount() - conversations.length;
            new MoveConversationsTask(this, remaining).execute();
        }
    }

}
