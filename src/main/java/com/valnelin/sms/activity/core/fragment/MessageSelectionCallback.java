/*
 * Dialog result listener that passes the captured message array to the fragment's
 * deleteMessagesNow when the dialog reports a result. It ignores the dialog fragment argument and
 * keeps the array reference as given.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Message;

final class MessageSelectionCallback implements BaseDialogFragment.DialogResultListener {
    private final MessageListFragment fragment;
    private final Message[] messages;

    MessageSelectionCallback(final MessageListFragment fragment, final Message[] messages) {
        this.fragment = fragment;
        this.messages = messages;
    }

    @Override
    public final void onDialogResult(final BaseDialogFragment dialogFragment) {
        fragment.deleteMessagesNow(messages);
    }
}
