/*
 * Drives the settings screens under Robolectric and checks that each change reaches storage, read
 * back through a fresh AppPreferences.initialize. Sections of MessagePreferencesActivity are
 * opened straight at one fragment with the PreferenceActivity extras; preferences are clicked and
 * their dialogs answered through confirm, while other screens are started through start. Covered
 * are a checkbox, a PIN returned by the locker screen, a refused date format, notification
 * profiles and vibration, a contact's signature, and appearance colours with reset. One method
 * serves as both setup and teardown, so every test starts and ends with the process ended.
 */
package com.valnelin.sms.activity.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.valnelin.app.ColorPickerDialogs;
import com.valnelin.locker.SmartLockerActivity;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.service.ContactsPreloaderService;
import com.valnelin.sms.util.MessageUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Before
	@After
	public void endProcess() {
		TestHost.endProcess();
	}

	/**
	 * Permissions are granted before the activity is built, and the main looper is idled after
	 * setup so work the screen posted while opening has run before the test looks.
	 */
	private static <T extends Activity> T start(Class<T> type, Intent intent) {
		shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** The settings screen on one of its sections, as its header opens it. */
	private static PreferenceFragment section(Class<? extends PreferenceFragment> section) {
		// EXTRA_SHOW_FRAGMENT with EXTRA_NO_HEADERS opens the section without the header list, so
		// its fragment is the first the fragment manager holds.
		final Intent intent = new Intent(TestHost.app(), MessagePreferencesActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, section.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		return (PreferenceFragment) start(MessagePreferencesActivity.class, intent).getFragmentManager().getFragments().get(0);
	}

	private static void click(PreferenceFragment fragment, String key) {
		// performClick with the preference screen runs the preference's own click handling, which
		// opens its dialog or activity; idling lets that show.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the dialog shown last with its positive button. */
	private static void confirm(String text) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With text, the dialog's view is taken as an EditText and filled before the positive
		// button is pressed; null leaves the dialog's content as it is.
		if (text != null) {
			((EditText) shadowOf(dialog).getView()).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every read-back in these tests goes through a new initialize call instead of an instance the
	 * screen used.
	 */
	private static AppPreferences reopen() {
		return AppPreferences.initialize(TestHost.app());
	}

	@Test
	public void aSettingChangedOnTheScreenIsReadAfterReopeningAndAsksForARestart() {
		final PreferenceFragment general = section(MessagePreferencesActivity.PrefGeneralFragment.class);
		// The trash checkbox starts checked; one click stores it as off, and the activity's result
		// code becomes 2.
		assertTrue(((CheckBoxPreference) general.findPreference("trashEnabled")).isChecked());
		click(general, "trashEnabled");
		assertFalse(reopen().getBooleanPreference("trashEnabled"));
		assertEquals(2, shadowOf(general.getActivity()).getResultCode());
	}

	@Test
	public void thePrivatePinSetThroughTheLockerIsStored() {
		final PreferenceFragment security = section(MessagePreferencesActivity.PrefSecurityFragment.class);
		// The PIN is not typed here: the setting starts the locker activity for a result, and the
		// test answers it with the password extra.
		click(security, "changePrivatePassword");
		final ShadowActivity screen = shadowOf(security.getActivity());
		final Intent lock = screen.getNextStartedActivityForResult().intent;
		assertEquals(SmartLockerActivity.class.getName(), lock.getComponent().getClassName());
		screen.receiveResult(lock, Activity.RESULT_OK, new Intent().putExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE", "4321"));
		assertEquals("4321", reopen().getPreferences("Preferences").readEncodedString("encryptedPrivatePassword"));
	}

	@Test
	public void aBadDateFormatIsRefusedWithTheReason() {
		final PreferenceFragment appearance = section(MessagePreferencesActivity.PrefAppearanceFragment.class);
		// The click opens the edit dialog; the text is set on the preference's EditText, and since
		// 'q' is not a date pattern letter the refusal shows a message naming it and nothing is
		// stored.
		click(appearance, "customDateFormat");
		((EditTextPreference) appearance.findPreference("customDateFormat")).getEditText().setText("yyyy-qq");
		confirm(null);
		final TextView reason = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(reason.getText().toString().contains("'q'"));
		assertNull(reopen().getStringPreference("customDateFormat"));
	}

	@Test
	public void aCustomVibrationPatternIsSavedAndUsedByTheTestNotification() {
		final Intent intent = ActivityLauncher.notificationPreferencesIntent(TestHost.app())
				.putExtra("com.valnelin.sms.EXTRA_NOTIFICATION_SOURCE", "_default");
		final PreferenceFragment profile = (PreferenceFragment) start(MessageNotificationPreferencesActivity.class, intent)
				.getFragmentManager().getFragments().get(0);
		// The pattern is stored as the typed comma-separated string, and the test notification
		// vibrates with it parsed into millisecond values.
		click(profile, "customVibratePattern");
		confirm("0,300,100,300");
		assertEquals("0,300,100,300", reopen().getNotification("_default").readString("vibratePattern"));
		click(profile, "test_notify");
		assertArrayEquals(new long[] {0, 300, 100, 300}, TestHost.notifications().getNotification(11).vibrate);
	}

	@Test
	public void thePrivateAndReminderProfilesOpenWithoutTheRowsTheyDrop() {
		// Both sources open the same notification screen without the privacy mode row but still
		// with the vibration pattern row.
		for (String source : new String[] {"_private", "_reminder"}) {
			final Intent intent = ActivityLauncher.notificationPreferencesIntent(TestHost.app())
					.putExtra("com.valnelin.sms.EXTRA_NOTIFICATION_SOURCE", source);
			final PreferenceFragment profile = (PreferenceFragment) start(MessageNotificationPreferencesActivity.class, intent)
					.getFragmentManager().getFragments().get(0);
			assertNull(profile.findPreference("privacyMode"));
			assertNotNull(profile.findPreference("vibratePattern"));
		}
	}

	@Test
	public void aContactsSignatureIsAddedAndAppendedToMessagesToThem() throws Exception {
		// A contacts provider is registered under the Contacts authority so the stored contact
		// exists for the picker list and the later lookup.
		Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
		TestHost.contact("Carol King", "+15557778888");

		final ConfigureIndividualSettingsActivity activity = start(ConfigureIndividualSettingsActivity.class, null);
		// Page index 2 is made current without animation, and the looper idled, before the add
		// menu item is clicked.
		activity.viewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.menu_add);
		final Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SelectContactActivity.class.getName(), pick.getComponent().getClassName());
		// The picker started for a result is built as a real activity from its intent; once its
		// list shows the one contact, clicking that row sets its result, which is handed back to
		// the settings screen by hand.
		final SelectContactActivity select = start(SelectContactActivity.class, pick);
		TestHost.await(() -> select.listView.getCount() == 1, ContactsPreloaderService.class);
		select.listView.performItemClick(select.listView.getAdapter().getView(0, null, select.listView), 0, 0);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		// The returned contact brings up a dialog for the signature text, answered through
		// confirm.
		confirm("Best, Carol");

		// The signature is appended only with personalSignatureEnabled set, joined to the message
		// by a newline.
		TestHost.setPreference("personalSignatureEnabled", true);
		final Contact carol = ContactLookup.getInstance().lookupByNumber("+15557778888");
		assertEquals("See you\nBest, Carol", MessageUtils.appendSignature(carol, "See you"));
	}

	@Test
	public void anAppearanceColourShowsInThePreviewAndIsStored() {
		final ConfigureConversationListPreferenceActivity activity = start(ConfigureConversationListPreferenceActivity.class, null);
		final ViewGroup senderRow = (ViewGroup) activity.findViewById(R.id.senderFont);
		// The sender row's last child opens a colour picker fragment tagged with the preference
		// key; its listener is called directly as if a colour were chosen.
		senderRow.getChildAt(senderRow.getChildCount() - 1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((ColorPickerDialogs.ColorPickerSupportDialogFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("conversation_senderTextColor")).listener.onColorChanged(0xFF112233);
		// The preview list's first row shows the sender in the new colour, and the same value is
		// stored in the default appearance.
		final ListView preview = (ListView) activity.findViewById(R.id.listView);
		final TextView sender = (TextView) preview.getAdapter().getView(0, null, preview).findViewById(R.id.address);
		assertEquals(0xFF112233, sender.getCurrentTextColor());
		assertEquals(0xFF112233, reopen().getAppearance("_default").readInt("conversation_senderTextColor"));
	}

	@Test
	public void resetRestoresTheDefaultAppearance() {
		// The colour is changed in storage before the screen opens, so reset must write the
		// default back over a stored value, and it sets result code 2 as a setting change does.
		final AppPreferences settings = AppPreferences.getInstance();
		final int defaultColor = settings.getAppearance("_default").readInt("conversation_snippetTextColor");
		settings.getAppearance("_default").newEditor().setInt("conversation_snippetTextColor", 0xFF445566).apply();
		final ConfigureConversationListPreferenceActivity activity = start(ConfigureConversationListPreferenceActivity.class, null);
		shadowOf(activity).clickMenuItem(R.id.menu_reset);
		assertEquals(defaultColor, reopen().getAppearance("_default").readInt("conversation_snippetTextColor"));
		assertEquals(2, shadowOf(activity).getResultCode());
	}
}
