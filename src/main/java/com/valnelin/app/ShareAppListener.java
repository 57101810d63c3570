/*
 * Stateless listener that forwards every preference change to
 * PreferenceBinder.handlePreferenceChange, ignoring the new value; the returned boolean decides
 * whether Android stores the change.
 */
package com.valnelin.app;

import android.preference.Preference;

final class ShareAppListener implements Preference.OnPreferenceChangeListener {
	/**
	 * One instance serves all preferences since it holds no state.
	 */
	private static final ShareAppListener INSTANCE = new ShareAppListener();
	
	public static Preference.OnPreferenceChangeListener getInstance() {
		return INSTANCE;
	}
	
	@Override
	public final boolean onPreferenceChange(Preference preference, Object newValue) {
		return PreferenceBinder.handlePreferenceChange(preference);
	}

	private ShareAppListener() {}
}
