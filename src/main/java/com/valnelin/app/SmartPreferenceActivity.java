/*
 * Preference activity base that adds a misc screen whose entries open the store listing, feedback,
 * a social page and a store search. The fragment inflates the misc XML and binds it to the host
 * through createBinding; setupPreferences then drops the upgrade entry and attaches click
 * listeners built from that binding, the same binding type the static click handlers here take.
 */
package com.valnelin.app;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.valnelin.R;
import com.valnelin.utils.IntentUtils;

public abstract class SmartPreferenceActivity extends PreferenceBinder {

	@TargetApi(11)
	public static class MiscPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The host must be a SmartPreferenceActivity, or the cast throws.
			final SmartPreferenceActivity activity = (SmartPreferenceActivity) getActivity();
			addPreferencesFromResource(R.xml.prefs_misc_category);
			SmartPreferenceActivity.setupPreferences(SmartPreferenceActivity.createBinding(activity, this));
		}
	}

	@Override
	protected boolean isValidFragment(final String fragmentName) {
		// The misc fragment is accepted by name; any other name passes only if it loads as a
		// PreferenceFragment subclass, and an unknown class is rejected.
		if (MiscPreferenceFragment.class.getName().equals(fragmentName)) {
			return true;
		}
		try {
			// Passing false skips class initialization, so checking a name runs none of that
			// class's static code.
			return PreferenceFragment.class.isAssignableFrom(
					Class.forName(fragmentName, false, getClassLoader()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	public static void setupPreferences(final PreferenceBinding<? extends SmartPreferenceActivity> binder) {
		// The upgrade entry is looked up and then taken out of the sdaRoot group, so it never
		// shows.
		final Preference upgrade = binder.findPreference("upgrade");
		((PreferenceGroup) binder.findPreference("sdaRoot")).removePreference(upgrade);
		binder.findPreference("rate").setOnPreferenceClickListener(FirstPreferenceClickListener.create(binder));
		binder.findPreference("feedback").setOnPreferenceClickListener(SecondPreferenceClickListener.create(binder));
		binder.findPreference("facebook").setOnPreferenceClickListener(ThirdPreferenceClickListener.create(binder));
		binder.findPreference("other_apps").setOnPreferenceClickListener(FourthPreferenceClickListener.create(binder));
	}

	static boolean onRateClick(final PreferenceBinding<? extends SmartPreferenceActivity> binder) {
		final PreferenceBinder activity = (SmartPreferenceActivity) binder.getActivity();
		// Opens this app's store listing, found by its package name.
		IntentUtils.startActivitySafely(activity, IntentUtils.marketIntent(activity.getPackageName()));
		// Returning true marks the click as handled, so no default preference action follows; the
		// other handlers do the same.
		return true;
	}

	static boolean onFeedbackClick(final PreferenceBinding<? extends SmartPreferenceActivity> binder) {
		((SmartPreferenceActivity) binder.getActivity()).sendFeedback();
		return true;
	}

	static boolean onFacebookClick(final PreferenceBinding<? extends SmartPreferenceActivity> binder) {
		IntentUtils.startActivitySafely((SmartPreferenceActivity) binder.getActivity(),
				IntentUtils.viewUrlIntent("https://www.facebook.com/example-developer"));
		return true;
	}

	static boolean onOtherAppsClick(final PreferenceBinding<? extends SmartPreferenceActivity> binder) {
		IntentUtils.startActivitySafely((SmartPreferenceActivity) binder.getActivity(),
				new Intent("android.intent.action.VIEW", Uri.parse("market://search?q=pub:ExampleDeveloper")));
		return true;
	}
}
