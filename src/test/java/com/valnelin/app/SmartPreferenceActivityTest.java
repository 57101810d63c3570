/*
 * Opens SmartPreferenceActivity straight on its MiscPreferenceFragment, with no header list. It
 * checks that the helper supplies a support action bar, that the "upgrade" preference is left out,
 * and that "feedback" starts an ACTION_SENDTO intent. MiscActivity is the smallest concrete
 * subclass: it sets a theme and adds no preferences of its own.
 */
package com.valnelin.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.valnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmartPreferenceActivityTest {
	public static class MiscActivity extends SmartPreferenceActivity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			// The theme has to be set before super.onCreate, because the activity's views and
			// action bar are built there from the current theme.
			setTheme(R.style.Theme_Smart_Default);
			super.onCreate(savedInstanceState);
		}

		@Override
		protected void buildPreferences() {
		}
	}

	@Test
	public void miscSettingsUnderAnActionBarDropUpgradeAndFeedbackOpensAMail() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), MiscActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SmartPreferenceActivity.MiscPreferenceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		final MiscActivity activity = Robolectric.buildActivity(MiscActivity.class, intent).setup().get();
		// Idle so the fragment shown from the intent is attached before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getHelper().getSupportActionBar());
		// The only fragment is the one named by EXTRA_SHOW_FRAGMENT.
		final PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
		assertNull(fragment.findPreference("upgrade"));
		final Preference feedback = fragment.findPreference("feedback");
		// The click listener is called directly rather than through a click on a row view.
		feedback.getOnPreferenceClickListener().onPreferenceClick(feedback);
		// Only the action of the started intent is checked, not its address or content.
		assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
