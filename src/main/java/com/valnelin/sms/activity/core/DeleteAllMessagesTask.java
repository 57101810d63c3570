/*
 * Background task behind the popup's close button: it marks every listed message read in the
 * store, broadcasts event 31 for each message's conversation, updates each SMS in the system
 * provider, then refreshes the notification and finishes the popup.
 */
package com.valnelin.sms.activity.core;

import android.content.Context;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.util.MessageUtils;

final class DeleteAllMessagesTask extends MessageRepository.ActionTask {

    final MessagePopupNotificationActivity activity;

    DeleteAllMessagesTask(MessagePopupNotificationActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void runInBackground(Object result) {
        MessageStore store = (MessageStore) result;

        for (Message message : activity.messages.toList()) {
            store.markMessageRead(message);

            MessageUtils.broadcastEvent(context, 31, message.conversationId);

            if (!message.isMms()) {
                AndroidUpdaterService.updateMessage(context, message.asSms());
            }
        }

        // Cleared because every listed page has just been marked read, so no seen index is left
        // pending.
        activity.seenPositions.clear();

        new MessageNotifier(context).showMessageNotification();

        activity.finish();
    }

}
