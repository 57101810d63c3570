/*
 * Click listener for the popup's reply button. It saves the draft, opens the full conversation of
 * the message on screen with any typed reply carried over, and closes the popup.
 */
package com.valnelin.sms.activity.core;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.valnelin.AndroidUtils;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Message;

final class ReplyClickListener implements View.OnClickListener {

    private final MessagePopupNotificationActivity activity;

    @Override
    public void onClick(final View view) {
        final MessagePopupNotificationActivity a = activity;
        // The draft is saved before the bounds check, so it is kept even when no message is shown.
        a.saveDraft(true);
        if (a.position >= 0 && a.position < a.messages.size()) {
            final Message message2 = a.messages.get(a.position);
            final Intent intent = ActivityLauncher.conversationIntent(a, message2.conversationId);
            if (a.replyText != null) {
                final String body = a.replyText.getText().toString();
                // Empty text adds no extra, so the conversation opens without a prefilled body.
                if (!TextUtils.isEmpty(body)) {
                    intent.putExtra("com.valnelin.sms.EXTRA_MESSAGE_BODY", body);
                }
            }
            // Starts with a scale-up animation from the pager view, then finishes the popup so it
            // does not stay open behind the conversation.
            AndroidUtils.startActivityWithScaleUp(a, a.pager, intent);
            a.finish();
        }
    }

    private ReplyClickListener(MessagePopupNotificationActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(MessagePopupNotificationActivity activity) {
        return new ReplyClickListener(activity);
    }
}
