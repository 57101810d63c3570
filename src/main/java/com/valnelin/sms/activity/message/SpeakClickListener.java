/*
 * Click listener that passes a captured message's body to SpeakMessageService to be read aloud;
 * instances come only from the create factory.
 */
package com.valnelin.sms.activity.message;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.valnelin.sms.data.Message;
import com.valnelin.sms.service.SpeakMessageService;

final class SpeakClickListener implements View.OnClickListener {
	private final FragmentActivity activity;
	private final Message message;

	@Override
	public final void onClick(View v) {
		SpeakMessageService.speak(activity, message.body);
	}

	private SpeakClickListener(FragmentActivity activity, Message message) {
		this.activity = activity;
		this.message = message;
	}

	public static View.OnClickListener create(FragmentActivity activity, Message message) {
		return new SpeakClickListener(activity, message);
	}
}
