/*
 * Deletes one message chosen from a dialog. In the background it removes the message from the
 * store, broadcasts event 4, refreshes the notification and deletes an SMS from the system
 * provider. It then posts a result so that onResult drops the current page from the owning popup.
 */
package com.valnelin.sms.activity.core;

import android.app.Activity;
import android.content.Context;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.MessageUtils;

final class DeleteFromDialogTask extends MessageRepository.ObjectTask {

    final Message message;
    final BaseDialogFragment fragment;
    final MessagePopupNotificationActivity owner;

    DeleteFromDialogTask(MessagePopupNotificationActivity owner, Context arg, Message message, BaseDialogFragment fragment) {
        super(arg);
        this.owner = owner;
        this.message = message;
        this.fragment = fragment;
    }

    @Override
    public void runInBackground(Object result) {
        MessageStore store = (MessageStore) result;
        store.removeConversationMessages(message.conversationId, new Message[]{message});

        // The dialog's host activity supplies the Context for the broadcast, the notifier and the
        // provider update.
        Activity activity = fragment.getHostActivity();

        MessageUtils.broadcastEvent(activity, 4, message.conversationId);

        new MessageNotifier(activity).showMessageNotification();

        if (!message.isMms()) {
            AndroidUpdaterService.deleteMessages(activity, new SmsItem[]{message.asSms()});
        }

        postResult(null);
    }

    @Override
    public void onResult(Object result) {
        // Removes whatever page is selected in the owner when the result arrives; if that was the
        // last page, selectPage finishes the popup.
        owner.removeCurrentMessage();
    }
}
