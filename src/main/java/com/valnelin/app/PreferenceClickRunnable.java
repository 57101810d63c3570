package com.valnelin.app;

import android.preference.Preference;

/**
 * Defers PreferenceBinder.initSummary for one preference, for places that need a Runnable.
 */
final class PreferenceClickRunnable implements Runnable {
	
	public static Runnable create(final Preference preference) {
		return new PreferenceClickRunnable(preference);
	}
	
	@Override
	public final void run() {
		PreferenceBinder.initSummary(preference);
	}
	
	private final Preference preference;
	private PreferenceClickRunnable(final Preference preference) {
		this.preference = preference;
	}
}
