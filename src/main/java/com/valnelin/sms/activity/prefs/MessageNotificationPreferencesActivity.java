/*
 * Edits the notification settings for one notification source, which is passed in the launch
 * intent. onCreate looks up that source's config and finishes if there is none. The same XML and
 * binding logic serve both the plain activity and DefaultFragment for header layouts.
 * bindPreferences removes preferences that do not fit the source, wires a test notification and
 * the vibration editors, and keeps the vibration-related preferences enabled only while vibration
 * is on. getSharedPreferences returns the source's config, so the preference framework stores
 * values there.
 */
package com.valnelin.sms.activity.prefs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.support.v4.app.NotificationCompat;
import android.widget.EditText;

import com.valnelin.app.PreferenceBinder;
import com.valnelin.app.SmartPreferenceActivity;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.notification.NotificationBuilders;
import com.valnelin.notification.NotificationPoster;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.PlatformCompat;

import java.util.List;

public final class MessageNotificationPreferencesActivity extends SmartPreferenceActivity {
	
	/**
	 * The binary name of the nested DefaultFragment class, built from this class's name plus
	 * "$DefaultFragment".
	 */
	public static final String DEFAULT_FRAGMENT_NAME = MessageNotificationPreferencesActivity.class.getName() + "$DefaultFragment";
	
    Preference vibratePreference;
    Preference vibrateOnCallPreference;
    Preference customVibratePreference;
    Preference vibrationPreference;
    /**
     * The config for notificationSource. bindPreferences and getSharedPreferences assume onCreate
     * has set it to a non-null value.
     */
    AppPreferences.NotificationConfig preferences;
    String notificationSource;
    
    @Override
    @TargetApi(11)
	protected final void onCreate(Bundle savedInstanceState) {
    	// The source string chooses which config is edited. It also controls which preferences
    	// bindPreferences removes, with "_private" and "_reminder" handled specially.
    	notificationSource = getIntent().getStringExtra("com.valnelin.sms.EXTRA_NOTIFICATION_SOURCE");
    	
    	preferences = AppPreferences.getInstance().getNotification(notificationSource);
    	if ( preferences != null ) {
   			setTitle(R.string.pref_notifications);
   			// The theme must be set before super.onCreate so that it applies to the views created
   			// there. Before Honeycomb the dark theme is always used.
   			setTheme(PlatformCompat.atLeastHoneycomb ? AppPreferences.getInstance().getActivityTheme() : R.style.theme_dark);
    		super.onCreate(savedInstanceState);
    	} else {
    		// super.onCreate is still called after finish, because the activity lifecycle requires
    		// it even when the activity closes at once.
    		finish();
    		super.onCreate(savedInstanceState);
    	}
	}
    
    @Override
    protected final void buildPreferences() {
    	addPreferencesFromResource(R.xml.preferences_notify);
    	bindPreferences(createBinding(this));
    }
    
	@TargetApi(11)
	@Override
	public final void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
		loadHeadersFromResource(R.xml.preferences_notify_headers, target);
	}
    
    @SuppressWarnings("deprecation")
	static void bindPreferences(final PreferenceBinder.PreferenceBinding<MessageNotificationPreferencesActivity> binding) {
    	final MessageNotificationPreferencesActivity activity = binding.getActivity();
    	
    	binding.findPreference("test_notify").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
				Context app = activity;
				
				Contact item;
				// A built-in config has no phone number behind it, so the test uses a placeholder
				// contact named "unknown sender". Any other config's key is looked up as a number.
				if ( activity.preferences.isBuiltIn() ) {
					item = new Contact(activity.getString(R.string.unknown_sender));
				} else {
					String key = activity.preferences.key;
					item = ContactLookup.getInstance().lookupByNumber(key);
				}
				AppPreferences.NotificationConfig prefs = activity.preferences;
				NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(app);
				// High priority is used only when heads-up is enabled and the conversation is not
				// hidden. Every other case posts at default priority.
				if ( AppPreferences.getInstance().getBooleanPreference("showHeadsUpNotification") &&
						!item.hidden ) {
					builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				} else {
					builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				}
				builder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
				// The config's own sound, vibration and light options are applied, so the test
				// shows the settings currently being edited.
				MessageNotifier.applyNotificationOptions(app, builder, prefs, 1, System.currentTimeMillis(), true);
	        	
        		builder.setTicker(app.getString(R.string.notify_test_message));
	        	builder.setAutoCancel(true);
	        	builder.setContentIntent(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT));
			
				// Build notification
				String title =
					MessageNotifier.canShowSender(prefs) ? item.title : app.getString(R.string.notify_new_message);
				String text = app.getString(R.string.notify_new_message);
				
				MessageNotifier.ContentUpdater updater = MessageNotifier.createContentUpdater(app, builder, false);
				updater.setTitle(title);
				updater.setText(text);
				updater.setIcon(ContactPhotoLoader.getInstance().load(app, item));

				if ( PlatformCompat.atLeastLollipop ) {
					// Visibility is secret only when the config key is "_private" and
					// makePrivateNotificationSecret is true; otherwise it is private. The setting
					// is applied only on Lollipop and later.
					builder.setVisibility("_private".equals(prefs.key) &&
							prefs.getBoolean("makePrivateNotificationSecret", false) ?
							NotificationCompat.VISIBILITY_SECRET : NotificationCompat.VISIBILITY_PRIVATE);
				}
				// The notification is posted with the same id 11 that the dialog's dismiss handler
				// cancels.
				MessageNotifier.postNotification(app, 11, builder.build());
				
        		StyledDialogBuilder
	        	.messageDialog(activity).setMessageRes(R.string.pref_test_dialog)
	        	.setPositiveRes(R.string.button_dismiss).setPositiveListener(dialog -> {
	        		// Dismissing the dialog also removes the test notification
	        		NotificationPoster.getInstance(activity).cancel(11);
	        		dialog.dismiss();
	        	}).show2();
        	return true;
			}});
    	
    	PreferenceGroup statusCategory = (PreferenceGroup) binding.findPreference("stat");
    	Preference privateOptions = binding.findPreference("makePrivateNotificationSecret");
    	
    	// The "_private" source keeps the secret option and drops privacyMode. Before Lollipop the
    	// secret option is disabled, to match the Lollipop-only visibility code above. Every other
    	// source loses the secret option and both custom ticker preferences.
    	if ( "_private".equals(activity.notificationSource) ) {
    		statusCategory.removePreference(binding.findPreference("privacyMode"));
    		
    		if ( !PlatformCompat.atLeastLollipop ) {
    			privateOptions.setSummary(R.string.pref_notifications_secret_summary_lollipop);
    			privateOptions.setEnabled(false);
    		}
    	} else {
    		statusCategory.removePreference(privateOptions);
    		statusCategory.removePreference(binding.findPreference("useCustomTickerMessage"));
    		statusCategory.removePreference(binding.findPreference("customNotificationTickerMessage"));
    	}
    	
    	// For "_reminder" the whole status category is removed from the main group, after the
    	// removals made inside it above.
    	if ( "_reminder".equals(activity.notificationSource) ) {
    		PreferenceGroup main = (PreferenceGroup) binding.findPreference("main");
    		main.removePreference(statusCategory);
    	}
    	
    	activity.vibratePreference = binding.findPreference("vibratePattern");
    	activity.customVibratePreference = binding.findPreference("customVibratePattern");
    	activity.vibrateOnCallPreference = binding.findPreference("vibrateOnCall");
    	// Picking a preset pattern plays it once (a repeat index of -1 means no repeat). Returning
    	// true lets the new value be stored.
    	activity.vibratePreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public final boolean onPreferenceChange(Preference preference, Object newValue) {
						String str = String.valueOf(newValue);
						Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
						vibrator.vibrate(MessageUtils.parseIdList(str), -1);
						return true;
					}});
    	initPreference(binding, "vibratePattern");
    	
    	// Opens a text dialog pre-filled and pre-selected with the stored pattern. OK parses the
    	// entered pattern, plays it and saves it.
    	activity.customVibratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public final boolean onPreferenceClick(Preference preference) {
				String oldPattern = activity.preferences.readString("vibratePattern");
				AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
				dialog.setTitle(R.string.pref_vibrate_pattern_custom);
				dialog.setMessage(R.string.pref_vibrate_pattern_custom_summary);
				
				final EditText input = new EditText(activity);
				input.setText(oldPattern);
				input.selectAll();
				dialog.setView(input);
				dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						String newPattern = input.getText().toString();
						
						// The pattern is saved only after it parses and plays. Any exception skips
						// the save and shows a warning that quotes the entered text.
						try {
							long[] pattern = MessageUtils.parseIdList(newPattern);
							Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
							vibrator.vibrate(pattern, -1);
							
							activity.preferences.newEditor().
								setString("vibratePattern", newPattern).
							apply();
						} catch ( Exception ignored ) {
							StyledDialogBuilder.warningDialog(activity).setMessage(
									activity.getString(R.string.pref_vibrate_invalid_pattern, newPattern)
								).show2();
						}
					}});
				
				AlertDialog alert = dialog.create();
				alert.show();
				
				return true;
			}});
    	
    	activity.vibrationPreference = binding.findPreference("vibration");
    	// The list value arrives as a string and is parsed as an int index before updating the
    	// summary and enabled states.
    	activity.vibrationPreference.setOnPreferenceChangeListener(
				new Preference.OnPreferenceChangeListener() {
					@Override
					public final boolean onPreferenceChange(Preference preference, Object newValue) {
						int value = Integer.parseInt(String.valueOf(newValue));
						activity.updateVibration(value);
						return true;
					}});
    	// Sets the initial summary and enabled states from the stored value, before the user
    	// changes anything.
    	activity.updateVibration(activity.preferences.readInt("vibration"));
    	initPreference(binding, "privacyMode");
    }
    
    /**
     * The value indexes the vibrationEntries array, so it must lie within that array's bounds. For
     * example, 0 shows entry 0 and disables the pattern, custom pattern and vibrate-on-call
     * preferences, while 2 shows entry 2 and enables all three.
     */
    final void updateVibration(int value) {
    	String summary = getResources().getStringArray(R.array.vibrationEntries)[value];
    	vibrationPreference.setSummary(summary);
    	
    	boolean vibrate = value != 0;
    	vibratePreference.setEnabled(vibrate);
    	customVibratePreference.setEnabled(vibrate);
    	vibrateOnCallPreference.setEnabled(vibrate);
    }

	/**
	 * Ignores name and mode and always returns the config chosen in onCreate, so the preferences
	 * on this screen read and write that config.
	 */
	@Override
	public final SharedPreferences getSharedPreferences(String name, int mode) {
		return preferences;
	}

	@TargetApi(11)
	public static class DefaultFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_notify);
			MessageNotificationPreferencesActivity activity = (MessageNotificationPreferencesActivity) getActivity();
			bindPreferences(PreferenceBinder.createBinding(activity, this));
		}
	}
}
