package com.valnelin.sms.activity.core;

import android.content.Context;

import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.service.SpeakMessageService;

/**
 * Speaks the popup's current message, read on the repository thread after earlier tasks.
 */
final class SpeakMessageTask extends MessageRepository.ActionTask {

    final MessagePopupNotificationActivity activity;

    SpeakMessageTask(MessagePopupNotificationActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void runInBackground(Object store) {
        if (activity.position >= 0 && activity.position < activity.messages.size()) {
            SpeakMessageService.speak(context, activity.messages.get(activity.position).body);
        }
    }
}
