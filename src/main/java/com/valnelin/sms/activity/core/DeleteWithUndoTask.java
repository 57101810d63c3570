/*
 * Deletes one message from the popup in the background. It removes the message from its
 * conversation in the store, broadcasts event 4, refreshes the message notification and, for SMS,
 * deletes it from the system provider. If the showUndobarOnDelete preference is on, it then shows
 * an undo bar whose action starts MessagesDeletedUndoService with the deleted message.
 */
package com.valnelin.sms.activity.core;

import android.app.PendingIntent;
import android.content.Context;

import com.valnelin.notification.UndoBarNotification;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.service.MessagesDeletedUndoService;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;

final class DeleteWithUndoTask extends MessageRepository.ActionTask {

    final MessagePopupNotificationActivity activity;
    final Message message;

    DeleteWithUndoTask(MessagePopupNotificationActivity activity, Context context, Message message) {
        super(context);
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void runInBackground(Object result) {
        MessageStore store = (MessageStore) result;

        store.removeConversationMessages(message.conversationId, new Message[]{message});

        MessageUtils.broadcastEvent(context, 4, message.conversationId);

        new MessageNotifier(context).showMessageNotification();

        if (!message.isMms()) {
            AndroidUpdaterService.deleteMessages(context, new SmsItem[]{message.asSms()});
        }

        if (activity.settings.getBooleanPreference("showUndobarOnDelete")) {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent, so a later delete
            // replaces its extras and the undo action then targets the latest message.
            PendingIntent undoIntent =
                    PendingIntent.getService(context, 0,
                            MessagesDeletedUndoService.createIntent(context, message),
                            PendingIntent.FLAG_UPDATE_CURRENT);

            final UndoBarNotification.UndoBarBuilder undoBuilder = new UndoBarNotification.UndoBarBuilder(context);
            // The undo icon is light when the device has a navigation bar and dark otherwise; the
            // small icon is always dark.
            undoBuilder.undoIcon = PlatformCompat.getInstance().hasNavigationBar()
                    ? R.drawable.ic_content_email_light
                    : R.drawable.ic_content_email_dark;
            undoBuilder.smallIcon = R.drawable.ic_content_email_dark;
            // Count 1 selects the singular form and fills in the number, since exactly one message
            // is deleted here.
            undoBuilder.message = activity.getResources()
                    .getQuantityString(R.plurals.undo_deleted, 1, 1);
            undoBuilder.setUndoAction(undoIntent, true).show();
        }
    }
}
