/*
 * Partial DialogBuilder that keeps the context and listener and turns resource ids into strings
 * before passing them to the string-based setters that concrete builders implement. The title,
 * date-picker and time-picker methods here only set button texts: the neutral button, a Cancel
 * negative button, and an OK positive button with which value 1.
 */
package com.valnelin.app;

import android.content.Context;

abstract class BaseDialogBuilder implements DialogBuilder {

	DialogListener callback;
	final Context context;

	BaseDialogBuilder(final Context context) {
		this.context = context;
	}

	@Override
	public final DialogBuilder setListener(final DialogListener callback) {
		this.callback = callback;
		return this;
	}

	@Override
	public final DialogBuilder setTitleRes(int title) {
		return setNeutralButton(context.getString(title));
	}

	@Override
	public final DialogBuilder enableDatePicker() {
		return setNegativeButton(context.getString(android.R.string.cancel));
	}

	@Override
	public final DialogBuilder enableTimePicker() {
		return setPositiveButtonRes(android.R.string.ok, 1);
	}

	@Override
	public final DialogBuilder setPositiveButtonRes(final int resId, final int which) {
		return setPositiveButton(context.getString(resId), which);
	}
}
