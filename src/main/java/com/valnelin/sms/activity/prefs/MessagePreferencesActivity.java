/*
 * Hosts the app's settings screen in one of two layouts: a single legacy list built by
 * buildPreferences, or header rows that each open a PreferenceFragment. Both layouts run the same
 * static setup methods, which take a PreferenceBinding and wire listeners on preferences looked up
 * by key. Setup stores some preferences in activity fields that later callbacks use.
 * onActivityResult reads the lock checkbox, and startFontScan and the font receiver read the
 * scanner entry. Sub-screens started for a result return through onActivityResult, and any change
 * that needs a restart goes through showRestartMessage. On Honeycomb and later, setListAdapter
 * wraps the header list so the notification and popup rows carry switches that stay in step with
 * the "Preferences" store.
 */
package com.valnelin.sms.activity.prefs;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wifi.ApnManager;
import com.app.wifi.ApnManager.ApnCallback;
import com.google.android.apn.ApnEntry;
import com.valnelin.AndroidUtils;
import com.valnelin.app.BaseDialogFragment;
import com.valnelin.app.PreferenceBinder;
import com.valnelin.app.PreferenceBinder.PreferenceBinding;
import com.valnelin.app.SmartPreferenceActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.ExtendedEditor;
import com.valnelin.sms.FeatureFlags;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.activity.support.FaqActivity;
import com.valnelin.sms.emoji.EmojiStore;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.fonts.FontPackManager.FontPackInfo;
import com.valnelin.sms.receiver.WaitForLockAgainReceiver;
import com.valnelin.sms.service.AndroidUpdaterService;
import com.valnelin.sms.service.ContactsPreloaderService;
import com.valnelin.sms.service.ExternalFontScannerService;
import com.valnelin.sms.service.SmartSMSService;
import com.valnelin.sms.service.WaitForLockAgainService;
import com.valnelin.sms.util.ApnPreference;
import com.valnelin.sms.util.ApnPreference.ApnSelectionListener;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.sms.widget.LockAppWidget;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.LetterTileProvider;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.views.ImageListPreference;
import com.valnelin.views.colorpicker.ColorPickerPreference;

import app.function.Predicate;
import app.lazy.Seqs;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class MessagePreferencesActivity extends SmartPreferenceActivity {

	/**
	 * Set by showRestartMessage the first time it runs, so the restart broadcast, result code 2
	 * and toast happen at most once per activity instance.
	 */
	boolean restartRequired = false;
	AppPreferences settings;
	/**
	 * Non-null only after setListAdapter has wrapped the headers on Honeycomb or later; onDestroy
	 * uses it to unregister the adapter's preference listener.
	 */
	HeaderAdapter headerAdapter;
	FontPackManager fontRepository;
	CheckBoxPreference lockActivityPreference;
	/**
	 * Assigned only by setupAppearancePrefs, so it stays null when the appearance preferences have
	 * not been built in this instance; the font receiver checks for that, while startFontScan
	 * assumes it is set.
	 */
	Preference externalFontsPreference;
	BroadcastReceiver fontScanReceiver;

	@TargetApi(11)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The settings singleton is read first because the theme it names is applied before
		// super.onCreate; before Honeycomb a fixed theme is used instead.
		settings = AppPreferences.getInstance();
		setTheme(PlatformCompat.atLeastHoneycomb ? settings.getActivityTheme() : R.style.Theme_Smart);
		fontRepository = FontPackManager.getInstance(this);
		super.onCreate(savedInstanceState);

		getHelper().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// On each font list change, re-enables the scanner entry only once the scan service's
		// isScanning flag is clear, and refreshes the count summary; with 3 fonts the plural form
		// for 3 is chosen and 3 is also the format argument.
		fontScanReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int count = fontRepository.getExternalFontCount();
				if (externalFontsPreference != null) {
					externalFontsPreference.setEnabled(!ExternalFontScannerService.isScanning);
					externalFontsPreference.setSummary(getResources().getQuantityString(R.plurals.pref_scan_font_summary, count, count));
				}
			}
		};
		// Registered for the whole life of the activity; onDestroy unregisters it.
		MessageUtils.registerReceiverWithFilter(this, fontScanReceiver, new IntentFilter("com.valnelin.sms.ACTION_FONT_SCANNER_FONTS_LIST_CHANGED"));
	}

	/*
	 * Options menu
	 */

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow closes the screen through finish, which also applies the exit animation
			// override.
			finish();
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/*
	 * Implementation of abstract method
	 */

	@Override
	protected void buildPreferences() {
		// The binding wraps this activity so the shared setup methods look up keys in the single
		// legacy hierarchy; the fragments below pass fragment bindings to the same methods
		// instead.
		PreferenceBinding<MessagePreferencesActivity> hack = createBinding(this);
		// The legacy XML must be loaded before the setup calls, since each of them looks up its
		// preferences by key in this hierarchy.
		addPreferencesFromResource(R.xml.preferences_legacy);

		/*
		 * General tab
		 */

		setupGeneralPrefs(hack);

		/*
		 * Appearance tab
		 */

		setupAppearancePrefs(hack);

		/*
		 * Notifications tab
		 */

		setupNotificationPrefs(hack);

		final MessagePreferencesActivity activity = hack.getActivity();

		// Only the legacy list wires the individualSettings entry; none of the fragment classes in
		// this activity does.
		hack.findPreference("individualSettings").setOnPreferenceClickListener(
				new OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(
								activity,
								ConfigureIndividualSettingsActivity.class);
						intent.setPackage(activity.getPackageName());
						activity.startActivity(intent);
						return true;
					}
				});

		/*
		 * Popup tab
		 */

		setupPopupPrefs(hack);

		/*
		 * Send / Receive tab
		 */

		setupSendReceivePrefs(hack);

		/*
		 * Security tab
		 */

		setupSecurityPrefs(hack);

		/*
		 * Miscellaneous tab
		 */

		addPreferencesFromResource(com.valnelin.R.xml.prefs_misc_category);
		// The misc category is appended last and wired by the base class's own static setup with a
		// fresh binding.
		SmartPreferenceActivity.setupPreferences(SmartPreferenceActivity.createBinding(this));
	}

	/**
	 * Floating header list shown on tablets
	 */
	@TargetApi(11)
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Headers from the two XML resources are appended after any added by the base class; their
		// order in target is the order shown.
		super.onBuildHeaders(target);

		/* Header list */
		loadHeadersFromResource(R.xml.preferences_main_headers, target);

		/* Misc header list */
		loadHeadersFromResource(R.xml.prefs_misc_headers, target);
	}

	/**
	 * Header list adapter that shows a switch on the notification and popup
	 * headers and delegates the other headers to the original adapter
	 */
	@TargetApi(14)
	final class HeaderAdapter extends ArrayAdapter<Header> implements OnSharedPreferenceChangeListener {

		/**
		 * Renders every header except the two switch rows; positions match because setListAdapter
		 * copies the headers in the delegate's order.
		 */
		private final ListAdapter delegateAdapter;
		private final LayoutInflater inflater;
		/**
		 * Maps a preference key to the switch built most recently for it; a newer row for the same
		 * key replaces the entry, so only that newest switch receives updates.
		 */
		private final Map<String, CompoundButton> switchButtons = new HashMap<String, CompoundButton>();

		HeaderAdapter(Context context, ListAdapter delegateAdapter, List<Header> objects) {
			super(context, 0, objects);
			this.delegateAdapter = delegateAdapter;
			this.inflater = getLayoutInflater();
			// The adapter listens to the "Preferences" store from construction on; onDestroy
			// removes it through the activity's headerAdapter field.
			settings.getPreferences("Preferences").registerOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
			// Keys with no switch row, which is every key except the two switch keys, are ignored.
			final CompoundButton button = switchButtons.get(key);
			if (button != null) {
				// The checked state is re-read from settings when the posted task runs, rather
				// than taken from this callback.
				DelayedTask.post(() -> button.setChecked(settings.getBooleanPreference(key)));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Header header = getItem(position);

			// The row kind is chosen by header id; switch rows ignore convertView, so each call
			// for them inflates a new row.
			if (header.id == R.id.pref_header_notifications) {
				return createSwitchHeaderView(parent, header, "globalNotificationEnabled");
			} else if (header.id == R.id.pref_header_popups) {
				return createSwitchHeaderView(parent, header, "globalPopupEnabled");
			} else {
				return delegateAdapter.getView(position, convertView, parent);
			}
		}

		private View createSwitchHeaderView(ViewGroup parent, Header header,
				String key) {

			final String targetKey = key;
			View rowView = inflater.inflate(R.layout.preference_header_switch_item, parent, false);
			// When this app is not the default SMS app the switch is shown off and disabled
			// whatever is stored; for example, a stored true with another default app gives an
			// unchecked, disabled switch.
			boolean enabled = MessageUtils.isDefaultSmsApp(this.getContext());

			((ImageView) rowView.findViewById(android.R.id.icon)).setImageResource(header.iconRes);
			((TextView) rowView.findViewById(android.R.id.title)).setText(header.getTitle(getContext().getResources()));

			CompoundButton check = (CompoundButton) rowView.findViewById(android.R.id.toggle);
			check.setChecked(enabled && settings.getBooleanPreference(key));
			check.setEnabled(enabled);

			// The listener is attached after setChecked, so setting the initial state does not
			// write a value back to the store.
			check.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The toggle is written straight into the store; that change then reaches
					// onSharedPreferenceChanged, which re-applies the stored value to this same
					// switch.
					settings.getPreferences("Preferences").newEditor().setBoolean(targetKey, isChecked).apply();
				}
			});

			switchButtons.put(key, check);

			return rowView;
		}

	}

	@Override
	@TargetApi(11)
	public void setListAdapter(ListAdapter adapter) {
		// Only on Honeycomb and later does the list hold Header objects to wrap; on older
		// platforms the adapter is passed through unchanged.
		if (PlatformCompat.atLeastHoneycomb) {
			// Copy the headers from the default adapter
			ListAdapter headerAdapter = adapter;
			List<Header> headers = new ArrayList<Header>();

			// Headers are copied by position so that position i in HeaderAdapter refers to the
			// same item as position i in the delegate.
			for (int i = 0; i < headerAdapter.getCount(); i++) {
				headers.add((Header) headerAdapter.getItem(i));
			}

			// The adapter is also kept in the field so onDestroy can unregister its preference
			// listener.
			adapter = this.headerAdapter = new HeaderAdapter(this, headerAdapter, headers);
		}
		super.setListAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (fontScanReceiver != null) {
			MessageUtils.unregisterReceiver(this, fontScanReceiver);
		}

		// On platforms where no HeaderAdapter was built, no listener was registered, so there is
		// nothing to remove.
		if (headerAdapter != null) {
			settings.getPreferences("Preferences").unregisterOnSharedPreferenceChangeListener(headerAdapter);
		}
	}

	@Override
	public void finish() {
		super.finish();

		/*
		 * Disappear animation
		 */

		if (FeatureFlags.ATLEAST_NEW_NOTIFICATION_SYSTEM) {
			// With the flag on, the exit slides out to the right only when the activity was
			// started without extras; with extras, both animations are 0.
			overridePendingTransition(0, getIntent().getExtras() == null ? R.anim.slide_out_disappear_right : 0);
		}
	}

	/**
	 * Opens the notification settings screen for one notification type, passing the suffix (for
	 * example "_error") under the notification-source extra.
	 */
	protected Intent notificationIntent(String typeSuffix) {
		Intent intent = ActivityLauncher.notificationPreferencesIntent(this);
		intent.putExtra("com.valnelin.sms.EXTRA_NOTIFICATION_SOURCE", typeSuffix);
		return intent;
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		// Every name and mode returns the one "Preferences" store, so lookups through this
		// activity as a Context, such as those of the preference framework, reach the store that
		// settings reads.
		return settings.getPreferences("Preferences");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes match those the setup methods use: 8 for the lock toggle, 9 for the
		// private password, 10 for the contact list screen, 13 for the theme chooser and 18 for
		// the font pack screen.
		switch (requestCode) {
		/*
		 * Unlock option
		 */
		case 8:
			if (resultCode == RESULT_OK) {
				// When the lock is being enabled, store the new password
				boolean wasEnabled = lockActivityPreference.isChecked();

				// A password is stored only when the lock is being turned on; turning it off
				// leaves the stored encoded password in place.
				if (!wasEnabled) {
					String passwordValue = data.getStringExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE");
					settings.getPreferences("Preferences").newEditor().setEncodedString("encryptedActivityPassword", passwordValue).apply();
				}

				// Now marks the preference as checked or unchecked,
				// reflecting the value returned by the lock activity
				lockActivityPreference.setChecked(!wasEnabled);

				// Lock app widgets are refreshed so they reflect the new lock state.
				AndroidUtils.updateWidgets(this, LockAppWidget.class);
			}
			break;
		/*
		 * Change password for private messages
		 */
		case 9:
			if (resultCode == RESULT_OK) {
				// The user changed the password for the private messages,
				// so just store the new password
				settings.getPreferences("Preferences").newEditor().setEncodedString("encryptedPrivatePassword", data.getStringExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE")).commit();

				MessageUtils.sendLocalBroadcast(this, new Intent("com.valnelin.sms.ACTION_LOCK_STATUS_CHANGED"));
			}
			break;
		case 10:
		case 13:
			// 2 is the code this activity passes to setResult in showRestartMessage; when a child
			// screen returns it, this screen shows the restart toast and, on Honeycomb and later,
			// closes, handing 2 on to its own caller.
			if (resultCode == 2) {
				showRestartMessage();

				if (PlatformCompat.atLeastHoneycomb) {
					finish();
				}
			}
			break;
		case 18:
			if (resultCode == RESULT_OK) {
				// After the font pack screen returns OK, a scan of external fonts starts.
				startFontScan();
			}
			break;
		}
		// The base class sees every result, including the codes handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	void startFontScan() {
		// The entry stays disabled until the font receiver sees isScanning cleared;
		// externalFontsPreference must already be set, which holds when this is reached from the
		// scanner's dialogs or from request 18.
		externalFontsPreference.setEnabled(false);
		ExternalFontScannerService.startScan(this);
	}

	void showRestartMessage() {
		if (!restartRequired) {
			restartRequired = true;
			// Announces the pending restart locally and sets result 2 for the caller, both only on
			// the first call.
			MessageUtils.sendLocalBroadcast(this, new Intent("com.valnelin.sms.ACTION_PREFERENCE_RESTART"));
			setResult(2);
			Toast.makeText(this, R.string.pref_must_restart, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onPause() {
		/*
		 * Apply lock state only if the activity requires a new password
		 */

		if (settings.getBooleanPreference("lockActivityWithPassword")) {
			if (settings.mainLockEnabled) {
				settings.applyLockFlags(1);
			}
		}

		/*
		 * If neither the in-app password nor the private password is set,
		 * reset the wait for unlock timer
		 */

		if (!settings.getBooleanPreference("lockActivityWithPassword")
				&& !settings.getPreferences("Preferences").contains("encryptedPrivatePassword")) {
			stopService(WaitForLockAgainService.createIntent(this));
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.cancel(WaitForLockAgainReceiver.createLockTimerIntent(this));
		}

		// The lock handling above runs before the base class's onPause.
		super.onPause();
	}

	@Override
	protected void showFaqDialog() {
		// Asks first: yes shows the base class's FAQ dialog, no opens FaqActivity, and cancelling
		// does neither.
		StyledDialogBuilder.yesNoDialog(this)
				.setMessageRes(R.string.pref_faq_request)
				.setPositiveRes(R.string.pref_faq_yes)
				.setPositiveListener(dialog -> showDefaultFaqDialog())
				.setNegativeRes(R.string.pref_faq_no)
				.setNegativeListener(MessagePreferencesActivity::startFaqActivity)
				.setCancelable(true)
				.show2();
	}

	/**
	 * Gives the positive-button listener access to the base class's FAQ dialog; calling
	 * showFaqDialog here would reach this override and ask the question again.
	 */
	void showDefaultFaqDialog() {
		super.showFaqDialog();
	}

	/**
	 * Used as a static method reference for the negative button; it starts FaqActivity from the
	 * dialog's host activity.
	 */
	static void startFaqActivity(BaseDialogFragment dialogFragment) {
		dialogFragment.getHostActivity().startActivity(new Intent(dialogFragment.getHostActivity(), FaqActivity.class));
	}

	/*
	 * Preferences groups setup
	 */

	static void setupGeneralPrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final MessagePreferencesActivity activity = hack.getActivity();

		Preference localePref = hack.findPreference("appLocale");
		// A new locale is applied to the whole application at once, then the restart message is
		// flagged and the summary refreshed; initSummary below shows the current value on entry.
		localePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String locale = String.valueOf(newValue);
				SmartSMSApplication.getInstance().setLocale(locale);
				activity.showRestartMessage();
				PreferenceBinder.refreshSummary(preference);
				return true;
			}
		});
		initSummary(localePref);

		PreferenceGroup rootGroup = (PreferenceGroup) hack.findPreference("generalRoot");
		final PreferenceCategory syncronizationRoot = (PreferenceCategory) hack.findPreference("syncronizationRoot");

		final CheckBoxPreference askPwd = (CheckBoxPreference) hack.findPreference("askConfirmOnDeletion");
		// Delete confirmation can only be changed while the trash is off; the trashEnabled
		// listener below keeps this in step when the user toggles it.
		askPwd.setEnabled(!activity.settings.getBooleanPreference("trashEnabled"));

		hack.findPreference("trashEnabled").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.showRestartMessage();
				askPwd.setEnabled(newValue == Boolean.FALSE);
				return true;
			}

		});

		initPreference(hack, "undobarOnDeletePosition");

		// On KitKat and later the whole sync category is removed and none of its entries are
		// wired; below KitKat its three entries get their listeners.
		if (PlatformCompat.atLeastKitKat) {
			rootGroup.removePreference(syncronizationRoot);
		} else {
			Preference toSmartSmsPreference = hack.findPreference("syncToSmartSMS");
			toSmartSmsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					StyledDialogBuilder.questionDialog(activity)
							.setMessageRes(R.string.pref_sync_to_smartsms_warning)
							.setPositiveListener(new MessagePreferencesTaskListener(this))
							.show2();
					return true;
				}
			});

			Preference fromSmartSmsPreference = hack.findPreference("syncFromSmartSMS");
			fromSmartSmsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					StyledDialogBuilder.questionDialog(activity)
							.setMessageRes(R.string.pref_sync_from_smartsms_warning)
							.setPositiveListener(dialog -> AndroidUpdaterService.syncAll(dialog.getHostActivity()))
							.show2();
					return true;
				}
			});

			Preference contentObserverPreference = hack.findPreference("observeContentUpdates");
			contentObserverPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Restart the content observers of the running service
					new Handler().postDelayed(() -> {
						SmartSMSService service = SmartSMSApplication.getInstance().serviceBinder.getService();
						service.unregisterObservers();
						service.registerObservers();
					}, 2000);
					return true;
				}
			});
		}

		/*
		 * Text-to-Speech
		 */
		initPreference(hack, "textToSpeechLanguage");
		initPreference(hack, "textToSpeechRate");

		hack.findPreference("deleteTrashMessagesAfter");

		initPreference(hack, "deleteTrashMessagesAfter");

		hack.findPreference("showOnlyContactsWithMobile").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Changing the mobile-only filter clears the preloaded contacts and loads them
				// again.
				ContactsPreloaderService.startClearAndPreload(hack.getActivity());
				return true;
			}
		});

		hack.findPreference("composeFloatingButton").setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.showRestartMessage();
				return true;
			}
		});
	}

	static void setupAppearancePrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final MessagePreferencesActivity activity = hack.getActivity();

		hack.findPreference("activityTheme").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent configThemeIntent = new Intent(activity, ThemeChooserActivity.class);
				// The theme chooser is started with code 13, so a result of 2 leads to the restart
				// handling in onActivityResult.
				activity.startActivityForResult(configThemeIntent, 13);
				return true;
			}
		});

		initPreference(hack, "messageSortType");

		final Preference customDatePreference = hack.findPreference("customDateFormat");

		// Empty input removes the key and the summary and returns false. A valid pattern shows
		// today's date in that format as the summary and returns true, so the value is saved. An
		// invalid one, such as "q", makes SimpleDateFormat throw IllegalArgumentException; its
		// message is shown in a warning dialog and false keeps the old value.
		customDatePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean updated = false;
				String format = (String) newValue;

				if (TextUtils.isEmpty(format)) {
					activity.settings.getPreferences("Preferences").newEditor().removeKey("customDateFormat").apply();
					customDatePreference.setSummary(null);
				} else {
					try {
						SimpleDateFormat formatUtil = new SimpleDateFormat(format, Locale.getDefault());
						customDatePreference.setSummary(formatUtil.format(Calendar.getInstance().getTime()));
						updated = true;
					} catch (IllegalArgumentException e) {
						StyledDialogBuilder.warningDialog(activity).setMessage(e.getMessage()).show2();
					}
				}
				return updated;
			}
		});

		// The initial summary is built from the stored pattern; when no pattern is stored, no
		// summary is set here.
		String pattern = activity.settings.getStringPreferenceWithDefault("customDateFormat", null);
		if (pattern != null) {
			SimpleDateFormat formatUtil = new SimpleDateFormat(pattern, Locale.getDefault());
			customDatePreference.setSummary(formatUtil.format(Calendar.getInstance().getTime()));
		}

		initSummary(hack.findPreference("customDateFormat"));

		ColorPickerPreference actionBarColor = (ColorPickerPreference) hack.findPreference("actionBarColor");
		actionBarColor.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.showRestartMessage();
				return true;
			}
		});

		CheckBoxPreference navigationBarColorize = (CheckBoxPreference) hack.findPreference("navigationBarColorize");
		navigationBarColorize.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				activity.showRestartMessage();
				return true;
			}
		});
		// Navigation bar colouring can only be enabled on Lollipop and later; older platforms get
		// a summary saying so.
		navigationBarColorize.setEnabled(PlatformCompat.atLeastLollipop);
		if (!PlatformCompat.atLeastLollipop) {
			navigationBarColorize.setSummary(activity.getString(R.string.pref_summary_lollipop_only));
		}

		hack.findPreference("downloadFonts").setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent downloadIntent = new Intent(activity, FontPackPurchaseActivity.class);
				// Code 18 makes onActivityResult start a scan when the font pack screen returns
				// OK.
				activity.startActivityForResult(downloadIntent, 18);
				return true;
			}
		});

		activity.externalFontsPreference = hack.findPreference("externalFontsScanner");
		// The font count is read twice: once to choose the plural form and once as the number
		// shown.
		activity.externalFontsPreference.setSummary(activity.getResources().getQuantityString(R.plurals.pref_scan_font_summary, activity.fontRepository.getExternalFontCount(), activity.fontRepository.getExternalFontCount()));
		activity.externalFontsPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// packNeeded is true when at least one pack from getFontPacks is installed or
				// enabled.
				boolean packNeeded = Seqs.of(activity.fontRepository.getFontPacks()).filter(new Predicate<FontPackInfo>() {
					@Override
					public boolean test(FontPackInfo info) {
						return info.installed || info.enabled;
					}
				}).hasMatch();

				if (packNeeded) {
					// With such a pack, yes opens the font pack screen with code 18 and no scans
					// at once; otherwise a single question starts the scan. Both paths cast the
					// host activity, so it must be this activity.
					StyledDialogBuilder.yesNoDialog(activity)
							.setMessageRes(R.string.pref_scan_font_download)
							.setPositiveListener(dialog -> dialog.getHostActivity().startActivityForResult(new Intent(dialog.getHostActivity(), FontPackPurchaseActivity.class), 18))
							.setNegativeListener(dialog -> ((MessagePreferencesActivity) dialog.getHostActivity()).startFontScan())
							.show2();
				} else {
					StyledDialogBuilder.questionDialog(activity)
							.setMessageRes(R.string.pref_scan_font_ask)
							.setPositiveListener(dialog -> ((MessagePreferencesActivity) dialog.getHostActivity()).startFontScan())
							.show2();
				}
				return true;
			}
		});
		// The entry starts disabled while a scan started earlier is still running.
		activity.externalFontsPreference.setEnabled(!ExternalFontScannerService.isScanning);

		Preference contactListPreference = hack.findPreference("contactList");
		contactListPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent configContactListIntent = new Intent(
						activity,
						ConfigureConversationListPreferenceActivity.class);
				// Code 10 shares the restart handling with the theme chooser in onActivityResult.
				activity.startActivityForResult(configContactListIntent, 10);
				return true;
			}
		});

		Preference messageListPreference = hack.findPreference("messageList");
		messageListPreference.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent configMessageListIntent = new Intent(
						activity,
						ConfigureMessageListPreferenceActivity.class);
				// Started without a result, so nothing returns to onActivityResult from this
				// screen.
				activity.startActivity(configMessageListIntent);
				return true;
			}
		});

		Preference configurePopup = hack.findPreference("popup");
		configurePopup.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(
						activity,
						ConfigurePopupPreferenceActivity.class);
				activity.startActivity(intent);
				return true;
			}

		});

		ImageListPreference pictureType = (ImageListPreference) hack.findPreference("pictureBitmapType");
		pictureType.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Changing the picture shape clears the contact photo cache so photos are drawn
				// again in the new shape.
				ContactPhotoLoader.clearCache();
				return true;
			}
		});
		LetterTileProvider tileProvider = new LetterTileProvider(activity);
		// Each sample tile is a square of 48 dp, which is 96 px at a density of 2.
		int width = (int) PlatformCompat.dipToPixels(activity.getResources(), 48);
		int height = width;
		Drawable[] photoDrawableSamples = new Drawable[] {
				new BitmapDrawable(activity.getResources(), tileProvider.createTile("S", "S", width, height)),
				new BitmapDrawable(activity.getResources(), BitmapLoader.roundCorners(tileProvider.createTile("R", "R", width, height))),
				new BitmapDrawable(activity.getResources(), BitmapLoader.cropToCircle(tileProvider.createTile("C", "C", width, height))),
		};
		// List position 0 maps to the plain tile, 1 to the rounded one and 2 to the circle, so the
		// preference's entries must be in that order and number no more than three.
		pictureType.imageMap = position -> photoDrawableSamples[position];

		initPreference(hack, "emoticonsTheme");
		ImageListPreference emojiTheme = (ImageListPreference) hack.findPreference("emojiTheme");
		emojiTheme.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The new emoji theme is applied at once, then the summary is refreshed.
				EmojiStore.getInstance(activity).applyTheme();
				PreferenceBinder.refreshSummary(preference);
				return true;
			}
		});
		initSummary(emojiTheme);
	}

	static void setupNotificationPrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final MessagePreferencesActivity activity = hack.getActivity();

		initPreference(hack, "globalNotificationType");

		// The master switch follows the same rule as the header switch and can only be changed
		// while this app is the default SMS app.
		hack.findPreference("globalNotificationEnabled").setEnabled(MessageUtils.isDefaultSmsApp(activity));

		hack.findPreference("defaultNotification").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each notification entry opens the shared notification screen with its own
				// suffix.
				activity.startActivity(activity.notificationIntent("_default"));
				return false;
			}

		});

		hack.findPreference("deliveredNotification").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivity(activity.notificationIntent("_delivered"));
				return false;
			}

		});

		hack.findPreference("errorNotification").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivity(activity.notificationIntent("_error"));
				return false;
			}

		});

		hack.findPreference("reminderNotification").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivity(activity.notificationIntent("_reminder"));
				return false;
			}

		});

		hack.findPreference("privateNotification").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				activity.startActivity(activity.notificationIntent("_private"));
				return false;
			}

		});

		// On Lollipop and later, the status bar text option is disabled and its summary explains
		// why.
		if (PlatformCompat.atLeastLollipop) {
			Preference hideStatusBarText = hack.findPreference("notificationHideStatusBarText");
			hideStatusBarText.setSummary(activity.getString(R.string.pref_notifications_summary_disabled_in_lollipop));
			hideStatusBarText.setEnabled(false);
		}

		/*
		 * Private notifications
		 */

		hack.findPreference("globalPrivacyMode");

		PreferenceCategory categoryRoot = (PreferenceCategory) hack.findPreference("statusBarRoot");
		Preference[] preferencesToRemove;
		// Exactly one pair is removed from statusBarRoot: below Jelly Bean the delete and
		// mark-as-read actions, otherwise the dismiss and custom view options. All four keys must
		// be in that category.
		if (!PlatformCompat.atLeastJellyBean) {
			preferencesToRemove = new Preference[] {
					hack.findPreference("notificationDelete"),
					hack.findPreference("notificationMarkAsRead")
			};
		} else {
			preferencesToRemove = new Preference[] {
					hack.findPreference("markAsReadOnDismissNotification"),
					hack.findPreference("customNotificationView")
			};
		}
		for (Preference preference : preferencesToRemove) {
			categoryRoot.removePreference(preference);
		}

		initPreference(hack, "notificationReminderFrequency");
		initPreference(hack, "notificationReminderTimes");
	}

	static void setupPopupPrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final MessagePreferencesActivity activity = hack.getActivity();

		// The popup switch, like the notification switch, can only be changed while this app is
		// the default SMS app.
		hack.findPreference("globalPopupEnabled").setEnabled(MessageUtils.isDefaultSmsApp(activity));

		hack.findPreference("popupSpeakMessage");
		hack.findPreference("popup_exitAnim");

		initPreference(hack, "popup_exitAnim");
	}

	static void setupSendReceivePrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final Preference deleteOldLimit = hack.findPreference("deleteOldMessagesLimit");
		final MessagePreferencesActivity activity = hack.getActivity();

		EditTextPreference preference = (EditTextPreference) deleteOldLimit;
		// The numeric keyboard does not stop bad input, so the parse is still guarded. An empty
		// string, or a number too large for an int such as 99999999999, throws
		// NumberFormatException; a toast shows the error and false keeps the old value.
		preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		deleteOldLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean updated = true;
				try {
					int newLimit = Integer.parseInt(newValue.toString());
					deleteOldLimit.setSummary(activity.getString(R.string.pref_old_sms_limit_summary, newLimit));
				} catch (NumberFormatException e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
					updated = false;
				}

				return updated;
			}
		});

		// The summary starts from the stored limit.
		int limit = activity.settings.getIntPreference("deleteOldMessagesLimit");
		deleteOldLimit.setSummary(activity.getString(R.string.pref_old_sms_limit_summary, limit));

		initPreference(hack, "personalSignature");

		final Preference periodLimit = hack.findPreference("notifySentNumberOfMessages");
		final Preference periodStart = hack.findPreference("notifySentLastPeriodStartsOn");
		final Preference periodLength = hack.findPreference("notifySentPeriodLength");

		preference = (EditTextPreference) periodLimit;
		preference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		periodLimit.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean updated = true;

				try {
					int newLimit = Integer.parseInt(newValue.toString());
					periodLimit.setSummary(activity.getString(R.string.pref_send_message_count_summary, newLimit));
				} catch (NumberFormatException e) {
					Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
					updated = false;
				}

				return updated;
			}
		});
		// When no count is stored, the summary shows 0.
		int periodMessageCount = activity.settings.getIntPreferenceWithDefault("notifySentNumberOfMessages", 0);
		periodLimit.setSummary(activity.getString(R.string.pref_send_message_count_summary, periodMessageCount));

		periodStart.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The value is cast to Long, so this preference must hand its listener a Long.
				periodStart.setSummary(activity.getString(R.string.pref_send_message_since_summary, MessageUtils.formatRelativeDate(activity, (Long) newValue)));
				return true;
			}
		});

		// When no start time is stored, the summary uses the current time.
		long periodStartTime = activity.settings.getLongPreference("notifySentLastPeriodStartsOn", System.currentTimeMillis());
		periodStart.setSummary(activity.getString(R.string.pref_send_message_since_summary, MessageUtils.formatRelativeDate(activity, periodStartTime)));

		periodLength.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				periodLength.setSummary(activity.getString(R.string.pref_send_message_length_summary, ((ListPreference) preference).getEntry()));
				return true;
			}
		});
		// The initial summary uses the list's current entry label.
		periodLength.setSummary(activity.getString(R.string.pref_send_message_length_summary, ((ListPreference) periodLength).getEntry()));

		final Preference mmsApn = hack.findPreference("mmsAPN");
		mmsApn.setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The entry is disabled and shows a loading text while ApnManager loads. The
				// callback re-enables it, falls back to the default APN when none loaded, and
				// shows the unknown name when neither is valid.
				mmsApn.setEnabled(false);
				mmsApn.setSummary(activity.getString(R.string.loading_apns));
				new ApnManager(activity).loadApnAsync(new ApnCallback() {
					@Override
					public void onApnLoaded(ApnEntry entry) {
						mmsApn.setEnabled(true);

						if (entry == null) {
							entry = ApnManager.loadDefault(activity);
						}

						if (entry == null || !entry.isValid()) {
							mmsApn.setSummary(activity.getString(android.R.string.unknownName));
						} else {
							mmsApn.setSummary(entry.name);
						}
					}
				});
				return true;
			}
		});
		ApnPreference customApn = (ApnPreference) hack.findPreference("customAPN");
		customApn.selectionListener = new ApnSelectionListener() {
			@Override
			public void onApnSelected(ApnEntry entry) {
				// A chosen custom APN is saved, and the MMS APN entry shows its name, or the
				// unknown name if it is not valid.
				ApnManager.save(activity, entry);
				mmsApn.setSummary(entry.isValid() ? entry.name : activity.getString(android.R.string.unknownName));
			}
		};

		// Only ICS and later show the default APN; older platforms disable the entry and say ICS
		// is needed.
		if (FeatureFlags.ATLEAST_ICS) {
			ApnEntry apn = ApnManager.loadDefault(activity);
			mmsApn.setSummary(apn.isValid() ? apn.name : activity.getString(android.R.string.unknownName));
		} else {
			mmsApn.setEnabled(false);
			mmsApn.setSummary(R.string.mms_need_ics);
		}
	}

	static void setupSecurityPrefs(final PreferenceBinding<MessagePreferencesActivity> hack) {
		final MessagePreferencesActivity activity = hack.getActivity();

		activity.lockActivityPreference = (CheckBoxPreference) hack.findPreference("lockActivityWithPassword");
		activity.lockActivityPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, final Object newValue) {
				// Turning the lock on starts the lock screen with no password so a new one can be
				// set; turning it off passes the stored encoded password to check. Both use code
				// 8, and false keeps the checkbox unchanged until that result arrives.
				if (((Boolean) newValue).booleanValue()) {
					ActivityLauncher.startLockForResultDefault(activity, null, 8);
				} else {
					String encryptedPassword = activity.settings.getPreferences("Preferences").readEncodedString("encryptedActivityPassword");
					ActivityLauncher.startLockForResult(activity, encryptedPassword, true, 8);
				}
				return false;
			}

		});

		CheckBoxPreference unlockWithFingerprint = (CheckBoxPreference) hack.findPreference("unlockWithFingerprint");
		unlockWithFingerprint.setEnabled(PlatformCompat.getInstance().isNightMode(activity));

		hack.findPreference("changePrivatePassword").setOnPreferenceClickListener(new OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				String encryptedPassword = activity.settings.getPreferences("Preferences").readEncodedString("encryptedPrivatePassword");
				// The current encoded private password goes to the lock screen; on RESULT_OK, code
				// 9 stores the new one.
				ActivityLauncher.startLockForResultDefault(activity, encryptedPassword, 9);
				return true;
			}

		});

		final Preference timeoutForLock = hack.findPreference("timeoutForLock");
		Preference lockModePreference = hack.findPreference("lockActivityMode");
		lockModePreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Mode 3 gets a fixed summary, and any other mode clears the summary and refreshes
				// it from the entry. The timeout is enabled only for mode 2; for example, choosing
				// "2" enables it and choosing "3" disables it.
				int newMode = Integer.parseInt(newValue.toString());
				if (newMode == 3) {
					preference.setSummary(R.string.pref_password_exit_summary);
				} else {
					preference.setSummary(null);
					PreferenceBinder.refreshSummary(preference);
				}
				timeoutForLock.setEnabled(newMode == 2);
				return true;
			}
		});
		initSummary(lockModePreference);

		// The timeout's initial state follows the stored lock mode in the same way.
		timeoutForLock.setEnabled(activity.settings.getIntPreference("lockActivityMode") == 2);

		hack.findPreference("lockCheckMaximumTries");

		EditTextPreference privateLabelPreference = (EditTextPreference) hack.findPreference("privateLabel");
		// The default value is the stored label, or the drawer's private label when none is
		// stored.
		privateLabelPreference.setDefaultValue(activity.settings.getStringPreferenceWithDefault("privateLabel", activity.getString(R.string.drawer_private)));
		privateLabelPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				String newLabel = String.valueOf(newValue);
				ExtendedEditor preferences = activity.settings.getPreferences("Preferences").newEditor();
				// An empty label removes the key so the default label applies again. The value is
				// written here by hand, and false stops the framework from saving it a second
				// time.
				if (TextUtils.isEmpty(newLabel)) {
					preferences.removeKey("privateLabel");
				} else {
					preferences.setString("privateLabel", newLabel);
				}

				preferences.apply();
				activity.showRestartMessage();
				return false;
			}
		});
	}

	/**
	 * Fragment implementations
	 */

	@TargetApi(11)
	public static class PrefGeneralFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);
			// The hosting activity must be a MessagePreferencesActivity, because the setup method
			// uses its fields; the XML is loaded first so the keys can be found.
			setupGeneralPrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

	@TargetApi(11)
	public static class PrefAppearanceFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_appearance);
			// Building this fragment sets the activity's externalFontsPreference, which
			// startFontScan and the font receiver rely on.
			setupAppearancePrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

	@TargetApi(11)
	public static class PrefNotificationFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_notification);
			// Notification entries are wired the same way as in the legacy list, from this
			// fragment's own XML.
			setupNotificationPrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

	@TargetApi(11)
	public static class PrefNotificationPopupFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_popup);
			// The popup fragment gets only the switch rule and the exit animation summary.
			setupPopupPrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

	@TargetApi(11)
	public static class PrefSendReceiveFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_send_receive);
			// The send and receive setup includes the asynchronous APN loading, tied to this
			// fragment's preferences.
			setupSendReceivePrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

	@TargetApi(11)
	public static class PrefSecurityFragment extends PreferenceFragment {

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_security);
			// Building this fragment sets lockActivityPreference, which onActivityResult reads for
			// code 8.
			setupSecurityPrefs(PreferenceBinder.createBinding((MessagePreferencesActivity) getActivity(), this));
		}
	}

}
