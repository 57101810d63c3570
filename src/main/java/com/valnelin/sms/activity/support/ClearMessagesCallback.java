package com.valnelin.sms.activity.support;

import java.io.File;

import app.lazy.Seq;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.R;

final class ClearMessagesCallback implements BaseDialogFragment.DialogResultListener {

    private final Seq<File> messages;

    private final ManageSpaceActivity owner;

    ClearMessagesCallback(ManageSpaceActivity owner, Seq<File> messages) {
        this.owner = owner;
        this.messages = messages;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        final ManageSpaceActivity owner = this.owner;
        final Seq<File> messages = this.messages;

        owner.deleteAll(messages);
        // Sets the displayed message usage to zero without measuring again, so the figure assumes
        // deleteAll removed every file.
        owner.setUsedSpace(R.id.clearMessages, R.id.messagesUsedSpace, 0L);
    }

}
