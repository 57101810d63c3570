/*
 * Preference activity that routes its content view, menu inflater, title and lifecycle calls
 * through an AppCompatDelegate. Static helpers bind preferences found by key, in a fragment or in
 * the activity's own list, so that their summary shows the current value and is refreshed after
 * each change. sendFeedback opens a mail composer unless a subclass replaces showFaqDialog.
 */
package com.valnelin.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatCallback;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ActionMode;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import app.util.Suppliers;

import com.valnelin.R;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.IntentUtils;
import com.valnelin.utils.PlatformCompat;

/**
 * Preference screen with an AppCompat action bar. Before Honeycomb the whole screen is one list
 * from buildPreferences; later the headers and their fragments are used.
 */
public abstract class PreferenceBinder extends PreferenceActivity {

	private final Suppliers<AppCompatDelegate> delegate = Suppliers.memoize(new DialogSupplier(this));

	public final AppCompatDelegate getHelper() {
		return delegate.get();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view factory must be installed before super.onCreate inflates anything, and the
		// delegate's onCreate runs before the platform's.
		getHelper().installViewFactory();
		getHelper().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
		// Before Honeycomb there are no headers or fragments, so the subclass adds its preferences
		// to this activity directly.
		if (!PlatformCompat.atLeastHoneycomb) {
			buildPreferences();
		}
	}

	protected abstract void buildPreferences();

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getHelper().onPostCreate(savedInstanceState);
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getHelper().getMenuInflater();
	}

	@Override
	public void setContentView(int layoutResID) {
		// Content goes through the delegate so that it is placed inside the layout holding the
		// AppCompat action bar.
		getHelper().setContentView(layoutResID);
	}

	@Override
	public void setContentView(View view) {
		getHelper().setContentView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getHelper().setContentView(view, params);
	}

	@Override
	protected void onTitleChanged(CharSequence title, int color) {
		super.onTitleChanged(title, color);
		getHelper().setTitle(title);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getHelper().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getHelper().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getHelper().onDestroy();
	}

	public final void sendFeedback() {
		showFaqDialog();
	}

	/**
	 * Opens a mail to write the feedback in. Subclasses may ask something first.
	 */
	protected void showFaqDialog() {
		// ACTION_SENDTO with a bare mailto: URI targets mail apps without a recipient; the subject
		// is the app name.
		IntentUtils.startActivitySafely(this, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
				.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)));
	}

	public static <T extends PreferenceBinder> PreferenceBinding<T> createBinding(final T activity) {
		// Without a fragment, lookups use the activity's deprecated findPreference, as on the
		// pre-Honeycomb path.
		return new PreferenceBinding<T>(activity, null);
	}

	public static <T extends PreferenceBinder> PreferenceBinding<T> createBinding(final T activity, final PreferenceFragment fragment) {
		return new PreferenceBinding<T>(activity, fragment);
	}

	/**
	 * Shows the current entry or text of a list or text preference as its summary.
	 */
	public static void initSummary(final Preference preference) {
		// Other preference types keep their summary; a list whose value matches no entry gets a
		// null summary, because getEntry returns null.
		if (preference instanceof ListPreference) {
			preference.setSummary(((ListPreference) preference).getEntry());
		} else if (preference instanceof EditTextPreference) {
			preference.setSummary(((EditTextPreference) preference).getText());
		}
	}

	/**
	 * For change listeners: the summary is set once the new value is stored.
	 */
	public static void refreshSummary(final Preference preference) {
		// The change listener fires before the preference stores its new value, so the summary
		// update is deferred through DelayedTask instead of being read now.
		DelayedTask.post(PreferenceClickRunnable.create(preference));
	}

	static boolean handlePreferenceChange(final Preference preference) {
		refreshSummary(preference);
		// Returning true lets the preference accept and store the new value.
		return true;
	}

	/**
	 * Shows the value of the preference with this key as its summary and keeps it current.
	 */
	public static void initPreference(final PreferenceBinding<?> binding, final String key) {
		final Preference preference = binding.findPreference(key);
		// A row that the screen has removed for its source is passed over.
		if (preference == null) {
			return;
		}
		initSummary(preference);
		preference.setOnPreferenceChangeListener(ShareAppListener.getInstance());
	}

	/**
	 * Finds preferences in the fragment when there is one, else in the activity's own list.
	 */
	public static final class PreferenceBinding<T extends PreferenceBinder> {
		private final T activity;
		private final PreferenceFragment fragment;

		PreferenceBinding(final T activity, final PreferenceFragment fragment) {
			this.activity = activity;
			this.fragment = fragment;
		}

		@SuppressWarnings("deprecation")
		public Preference findPreference(final String key) {
			// The fragment wins when one is given; the activity lookup covers the pre-Honeycomb
			// single list.
			return fragment != null ? fragment.findPreference(key) : activity.findPreference(key);
		}

		public T getActivity() {
			return activity;
		}
	}

	/**
	 * Ignores action mode events and returns null from onWindowStartingSupportActionMode, leaving
	 * the delegate to start the action mode itself.
	 */
	static final class DelegateCallback implements AppCompatCallback {
		DelegateCallback(final PreferenceBinder activity) {
		}

		@Override
		public void onSupportActionModeStarted(final ActionMode mode) {
		}

		@Override
		public void onSupportActionModeFinished(final ActionMode mode) {
		}

		@Override
		public ActionMode onWindowStartingSupportActionMode(final ActionMode.Callback callback) {
			return null;
		}
	}
}
