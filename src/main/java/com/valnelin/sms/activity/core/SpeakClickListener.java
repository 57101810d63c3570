/*
 * Click listener for the popup's speak button. It stops any reading in progress, saves the draft,
 * then runs a SpeakMessageTask for the activity on the message repository's executor.
 */
package com.valnelin.sms.activity.core;

import android.view.View;

import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.service.SpeakMessageService;

final class SpeakClickListener implements View.OnClickListener {

    private final MessagePopupNotificationActivity activity;

    @Override
    public void onClick(final View view) {
        final MessagePopupNotificationActivity a = activity;
        // Any current reading is stopped before the new task is queued.
        SpeakMessageService.stop(a);
        a.saveDraft(true);
        MessageRepository.execute(new SpeakMessageTask(a, a));
    }

    private SpeakClickListener(MessagePopupNotificationActivity activity) {
        this.activity = activity;
    }

    public static View.OnClickListener create(MessagePopupNotificationActivity activity) {
        return new SpeakClickListener(activity);
    }

}
