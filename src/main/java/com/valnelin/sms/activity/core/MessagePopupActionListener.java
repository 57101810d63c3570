package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;

/**
 * After the popup dialog is confirmed, it runs the delete task for the message through the
 * repository.
 */
final class MessagePopupActionListener implements BaseDialogFragment.DialogResultListener {

    private final MessagePopupNotificationActivity activity;

    private final Message message;

    MessagePopupActionListener(MessagePopupNotificationActivity activity, Message message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment source) {
        MessageRepository.execute(new DeleteFromDialogTask(activity, activity, message, source));
    }
}
