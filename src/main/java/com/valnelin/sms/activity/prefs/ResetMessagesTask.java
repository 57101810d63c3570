/*
 * Performs a background data reset: its task receives a MessageStore, resets it, clears attachment
 * parts using the dialog fragment's host activity, then calls PlatformCompat.killProcess.
 */
package com.valnelin.sms.activity.prefs;

import android.content.Context;
import android.preference.Preference;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.utils.PlatformCompat;

	final class ResetMessagesTask extends MessageRepository.ActionTask {
		final Preference.OnPreferenceClickListener listener;
		final BaseDialogFragment fragment;
		ResetMessagesTask(Preference.OnPreferenceClickListener listener, Context context, BaseDialogFragment fragment) {
			super(context);
			this.listener = listener;
			this.fragment = fragment;
		}

		@Override
		public void runInBackground(Object arg) {
			// The argument must be a MessageStore, or the cast throws.
			MessageStore helper = (MessageStore) arg;
			helper.resetHelper();
			Attachment.clearParts(fragment.getHostActivity());
			// This is the final step, after the store reset and the attachment cleanup.
			PlatformCompat.killProcess();
		}
	}
