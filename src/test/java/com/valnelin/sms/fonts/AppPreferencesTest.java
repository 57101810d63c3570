/*
 * Checks that values written through AppPreferences editors are read back after a second
 * initialize call. This covers plain settings, encoded strings, per-contact appearance and
 * notification groups that fall back to "_default", and signatures. Reinitializing instead of
 * reusing the instance is what shows the values were stored. A second test checks how a theme name
 * resolves to a style.
 */
package com.valnelin.sms.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valnelin.sms.R;
import com.valnelin.sms.data.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppPreferencesTest {

	@Test
	public void settingsAndContactKindsSurviveReopen() {
		final Application app = RuntimeEnvironment.getApplication();
		final Contact ann = new Contact("+15551234567");
		AppPreferences prefs = AppPreferences.initialize(app);
		assertTrue(prefs.getBooleanPreference("showToastOnSent"));
		// 120 is the default and nothing below changes it, so it must read the same after
		// reopening.
		assertEquals(120, prefs.getIntPreference("timeoutForLock"));

		prefs.getPreferences("Preferences").newEditor()
				.setBoolean("showToastOnSent", false)
				.setEncodedString("encryptedPrivatePassword", "1234")
				.apply();
		// "_default" sets only the outbox size to 16, while ANN's group sets only the inbox size
		// to 20.
		prefs.getAppearance("_default").newEditor().setInt("message_outboxTextSize", 16).apply();
		prefs.getAppearance(ann.address).newEditor().setInt("message_inboxTextSize", 20).apply();
		prefs.getNotification(ann.address).newEditor().setBoolean("playSound", false).apply();
		prefs.setSignature(ann, "Ann's signature");

		prefs = AppPreferences.initialize(app);
		assertFalse(prefs.getBooleanPreference("showToastOnSent"));
		assertEquals(120, prefs.getIntPreference("timeoutForLock"));
		// readEncodedString must return the same "1234" that setEncodedString stored.
		assertEquals("1234", prefs.getPreferences("Preferences").readEncodedString("encryptedPrivatePassword"));
		final AppPreferences.Appearance appearance = prefs.getAppearanceFor(ann);
		assertEquals(20, appearance.readInt("message_inboxTextSize"));
		// a contact's appearance takes what it does not set from "_default"
		assertEquals(16, appearance.readInt("message_outboxTextSize"));
		// A contact with no group of its own gets inbox size 14, a value neither group sets.
		assertEquals(14, prefs.getAppearanceFor(new Contact("+15550000000")).readInt("message_inboxTextSize"));
		assertFalse(prefs.getNotification(ann.address).readBoolean("playSound"));
		// Only ANN's notification group turned playSound off; the default group keeps it on.
		assertTrue(prefs.getNotification("_default").readBoolean("playSound"));
		assertEquals("Ann's signature", prefs.getSignature(ann));
	}

	@Test
	public void paidThemeFallsBackToFlatWithoutPurchase() {
		final AppPreferences prefs = AppPreferences.initialize(RuntimeEnvironment.getApplication());
		// theme_dark resolves to its own style. theme_galaxy, without a purchase, resolves to
		// theme_flat.
		prefs.loadActivityTheme("theme_dark");
		assertEquals(R.style.theme_dark, prefs.getActivityTheme());
		prefs.loadActivityTheme("theme_galaxy");
		assertEquals(R.style.theme_flat, prefs.getActivityTheme());
	}
}
