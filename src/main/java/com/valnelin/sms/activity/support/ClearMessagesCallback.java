package com.valnelin.sms.activity.support;

import android.net.Uri;

import app.lazy.Seq;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.R;

final class ClearMessagesCallback implements BaseDialogFragment.DialogResultListener {

    private final Seq<Uri> messages;

    private final ManageSpaceActivity$2 owner;

    ClearMessagesCallback(ManageSpaceActivity$2 owner, Seq<Uri> messages) {
        this.owner = owner;
        this.messages = messages;
    }

    @Override
    public final void onResult(BaseDialogFragment dialog) {
        final ManageSpaceActivity$2 owner = this.owner;
        final Seq<Uri> messages = this.messages;

        owner.manageSpace.deleteAll(messages);
        // Sets the displayed message usage to zero without measuring again, so the figure assumes
        // deleteAll removed every URI.
        owner.manageSpace.setUsedSpace(R.id.clearMessages, R.id.messagesUsedSpace, 0L);
    }

}
