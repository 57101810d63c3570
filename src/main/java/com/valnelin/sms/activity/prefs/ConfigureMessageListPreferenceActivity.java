/*
 * Builds the message-list appearance settings screen with a live preview, for either one contact
 * or the shared default. onCreate picks the appearance key, loads that appearance, and fills a
 * MessageAdapter with five sample messages shown through an AnimatedListAdapter. It then calls
 * onDefaultsApplied, which binds each settings row to its preference keys. Each later settings
 * change reaches onSettingChanged, which restyles the preview list and the sample edit box. The
 * backup file name and the background image file both embed the appearance's kindValue, so each
 * appearance kind gets its own files.
 */
package com.valnelin.sms.activity.prefs;

import android.graphics.Color;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import app.lazy.MutableList;

import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.MessageAdapter;
import com.valnelin.sms.activity.message.TextHighlighter;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;

import java.io.File;

public final class ConfigureMessageListPreferenceActivity
		extends BasePreferencesActivity {

	private TextView previewText;
	private MessageAdapter previewController;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.pref_configure_messagelist);

		// The address key comes from the intent extra. If a contact matches that number, the
		// contact's address is used; otherwise the raw extra is used. With no extra at all, the
		// "_default" key selects the shared appearance.
		String address;
		final String theAddress = getIntent().getStringExtra("com.valnelin.sms.EXTRA_CONTACT_ADDRESS");
		if (theAddress != null) {
			final Contact conversation = ContactLookup.getInstance().lookupByNumber(theAddress);
			address = conversation == null ? theAddress : conversation.address;
		} else {
			address = "_default";
		}

		// This runs before the adapter is handed prefs below and before any setting row is bound.
		setPreferences(settings.getAppearance(address));

		setContentView(R.layout.activity_configure_message);

		previewText = (TextView) findViewById(R.id.editText);
		previewText.setText(getString(R.string.sample_message));

		final ListView listView = (ListView) findViewById(R.id.listView);
		previewController = new MessageAdapter(this, findViewById(R.id.root), listView);
		previewController.setPreferences(prefs);

		// Dates are offsets from now in milliseconds: second is 2 minutes earlier (120000), third
		// 3 minutes plus 10 ms, fourth 5 minutes and fifth 6 minutes. So the array order
		// fifth..first runs from the oldest date to the newest.
		final long now = System.currentTimeMillis();
		final Message first = new SmsItem();
		first.setBody("Hello, how are you?");
		first.date = now;
		first.type = 1;

		final Message second = new SmsItem();
		second.setBody("Fine thanks, and you?");
		second.date = now - 120000;
		second.type = 2;
		second.delivered = true;

		final Message third = new SmsItem();
		third.setBody("Fine too, do you like SmartSMS?");
		third.date = now - 180000 - 10;
		third.type = 1;

		final Message fourth = new SmsItem();
		fourth.setBody("Yes, very much! ;-)");
		fourth.date = now - 300000;
		fourth.type = 2;
		fourth.flags = 1;

		final Message fifth = new SmsItem();
		fifth.setBody("So check Facebook page at https://www.facebook.com/examplepage");
		fifth.date = now - 360000;
		fifth.type = 1;
		fifth.locked = true;

		// sample conversation, oldest first
		previewController.setItems(new MutableList<Message>(new Message[]{fifth, fourth, third, second, first}));

		// The ListView gets the animated wrapper, not previewController itself; the controller
		// stays the object that is restyled.
		listView.setAdapter(new AnimatedListAdapter(listView, previewController));
		// Rows are bound only after setContentView, because each setup call takes a view id from
		// this layout.
		onDefaultsApplied();
	}

	@Override
	public final void onSettingChanged() {
		// The list is restyled first. The edit box then reads the editBox_* keys, and its text
		// colour falls back to black when no colour is stored.
		previewController.applyStyle(true);

		previewText.setTypeface(TextHighlighter.loadTypeface(this, prefs, "editBox_textFamily", "editBox_textStyle"));
		previewText.setTextSize(prefs.readInt("editBox_textSize"));
		previewText.setTextColor(prefs.getInt("editBox_textColor", Color.BLACK));
	}

	@Override
	protected final String getBackupFileName() {
		// Because kindValue is part of the name, the backup for one appearance kind does not
		// overwrite another's.
		return "message_" + ((AppPreferences.Appearance) prefs).kindValue + "_ui.xml";
	}

	@Override
	protected final File getBackgroundFile() {
		final AppPreferences.Appearance appearance = (AppPreferences.Appearance) prefs;
		// The image name is the inherited backgroundName followed by kindValue and ".jpg", inside
		// the inherited backgroundsDir.
		return new File(backgroundsDir, backgroundName + appearance.kindValue + ".jpg");
	}

	@Override
	protected final void onDefaultsApplied() {
		// A colour row that shares its view id with a font picker passes -1 in place of a label
		// string id. The other rows get their own label.
		setupSpinnerRow(R.id.style, "message_style", R.string.pref_ui_style, R.array.messageStyleEntries, R.array.messageStyleValues);

		setupFontPicker(R.id.inboxFont, "message_inboxTextFamily", "message_inboxTextStyle", "message_inboxTextSize", R.string.pref_ui_inbox_font);
		setupColorRow(R.id.inboxFont, "message_inboxTextColor", -1, true);
		setupColorRow(R.id.inboxBackColor, "message_inboxBackground", R.string.pref_ui_inbox_back, true);

		setupFontPicker(R.id.outboxFont, "message_outboxTextFamily", "message_outboxTextStyle", "message_outboxTextSize", R.string.pref_ui_outbox_font);
		setupColorRow(R.id.outboxFont, "message_outboxTextColor", -1, true);
		setupColorRow(R.id.outboxBackColor, "message_outboxBackground", R.string.pref_ui_outbox_back, true);

		setupFontPicker(R.id.dateTextFont, "message_dateTextFamily", "message_dateTextStyle", "message_dateTextSize", R.string.pref_ui_date_font);
		setupColorRow(R.id.dateTextFont, "message_dateTextColor", -1, true);

		setupFontPicker(R.id.editTextFont, "editBox_textFamily", "editBox_textStyle", "editBox_textSize", R.string.pref_ui_editText_font);
		setupColorRow(R.id.editTextFont, "editBox_textColor", -1, true);

		setupColorRow(R.id.linkTextColor, "message_linkTextColor", R.string.pref_ui_link_color, true);
		setupCheckBox(R.id.actionBar, "message_colorizeActionBar", R.string.pref_ui_colorize_actionbar);

		setupBackgroundRow("message_backgroundMode", "message_backgroundColor", "message_backgroundImage");
	}
}
