/*
 * Click listener for the popup's delete button. It stops any reading aloud and deletes the message
 * on screen, either at once with an undo task when the trash setting is on, or after a
 * confirmation dialog.
 */
package com.valnelin.sms.activity.core;

import android.view.View;

import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.service.SpeakMessageService;

final class DeleteMessageClickListener implements View.OnClickListener {

    private final MessagePopupNotificationActivity activity;

    @Override
    public void onClick(final View view) {
        final MessagePopupNotificationActivity a = activity;
        SpeakMessageService.stop(a);
        // An out-of-range position changes nothing beyond the stopped speech.
        if (a.position >= 0 && a.position < a.messages.size()) {
            // The message is taken before removeCurrentMessage, so the delete task still holds it
            // after the popup drops it.
            final Message message = a.messages.get(a.position);
            a.seenPositions.remove(a.position);
            if (a.settings.getBooleanPreference("trashEnabled")) {
                a.removeCurrentMessage();
                MessageRepository.execute(new DeleteWithUndoTask(a, a, message));
            } else {
                // The confirmation text uses the quantity-1 plural form; on the positive button,
                // MessagePopupActionListener receives the message to delete.
                StyledDialogBuilder.questionDialog(a).setMessage(a.getResources().getQuantityString(R.plurals.ask_delete_messages, 1))
                        .setPositiveListener(new MessagePopupActionListener(a, message))
                        .show2();
            }
        }
    }

    private DeleteMessageClickListener(MessagePopupNotificationActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(MessagePopupNotificationActivity activity) {
        return new DeleteMessageClickListener(activity);
    }

}
