/*
 * Dialog result listener that, when the dialog reports a result, passes a ResetMessagesTask to
 * MessageRepository.execute together with the stored click listener, the dialog's host activity
 * and the dialog itself.
 */
package com.valnelin.sms.activity.prefs;

import android.preference.Preference;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.MessageRepository;

/**
 * On confirm, resets the message store under the repository lock (see ResetMessagesTask).
 */
final class MessagePreferencesTaskListener implements BaseDialogFragment.DialogResultListener {
	/**
	 * Handed on to each ResetMessagesTask; this class never calls it.
	 */
	private final Preference.OnPreferenceClickListener listener;

	MessagePreferencesTaskListener(Preference.OnPreferenceClickListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onDialogResult(BaseDialogFragment dialog) {
		MessageRepository.execute(new ResetMessagesTask(listener, dialog.getHostActivity(), dialog));
	}
}
