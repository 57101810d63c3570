/*
 * Dialog result listener that clears the appearances stored under "_default" and "_popup" and
 * every per-contact appearance, removes "actionBarColor" from the "Preferences" store, and then
 * finishes the activity.
 */
package com.valnelin.sms.activity.prefs;

import android.app.Activity;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.fonts.AppPreferences;

/**
 * After a theme is applied: drops the stored colours and appearances, so that the new theme's
 * defaults show, and closes the chooser.
 */
final class ThemeResetListener implements BaseDialogFragment.DialogResultListener {

	private final Activity activity;

	ThemeResetListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onDialogResult(BaseDialogFragment dialog) {
		final AppPreferences settings = AppPreferences.getInstance();
		settings.getAppearance("_default").newEditor().clear().apply();
		settings.getAppearance("_popup").newEditor().clear().apply();
		// Each contact appearance gets its own editor, so one clear never touches another
		// contact's entry.
		for (AppPreferences.Appearance appearance : settings.getContactAppearances().values()) {
			appearance.newEditor().clear().apply();
		}
		settings.getPreferences("Preferences").newEditor().removeKey("actionBarColor").apply();
		// Finishing comes last, so every clear has been issued before the chooser closes.
		activity.finish();
	}
}
