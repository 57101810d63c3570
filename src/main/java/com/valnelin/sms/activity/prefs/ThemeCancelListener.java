/*
 * Dialog result listener that only finishes the activity given at construction; it ignores the
 * dialog argument and writes no preference.
 */
package com.valnelin.sms.activity.prefs;

import android.app.Activity;

import com.valnelin.app.BaseDialogFragment;

/**
 * Keeps the stored colours and closes the chooser.
 */
final class ThemeCancelListener implements BaseDialogFragment.DialogResultListener {

	private final Activity activity;

	ThemeCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDialogResult(BaseDialogFragment dialog) {
		activity.finish();
	}
}
