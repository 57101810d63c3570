/*
 * Builds the popup appearance settings screen, with a preview of a popup drawn in the theme of the
 * stored style. onCreate loads the "_popup" appearance and inflates a preview panel and a settings
 * panel. It feeds three sample messages to a pager adapter, disables the preview's controls and
 * binds the setting rows. styleId and transitionAnim keep the values read at creation.
 * onSettingChanged compares new values against them to choose between rewriting colours, calling
 * setHomeAsUp, or refreshing the preview in place.
 */
package com.valnelin.sms.activity.prefs;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.TextView;

import app.lazy.MutableList;
import app.lazy.Seq;

import com.valnelin.ExtendedEditor;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.PopupPagerAdapter;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.views.SmartViewPager;

public final class ConfigurePopupPreferenceActivity
		extends BasePreferencesActivity {

	/**
	 * styleId and transitionAnim are snapshots taken in onCreate; onSettingChanged compares
	 * against them.
	 */
	TextView previewText;
	int styleId;
	int transitionAnim;

	private PopupPagerAdapter pagerAdapter;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setTitle(R.string.pref_configure_popup);

		setPreferences(settings.getAppearance("_popup"));

		setContentView(R.layout.activity_configure_popup_root);

		final ViewGroup container = (ViewGroup) findViewById(R.id.groundRoot);

		// popup_style 1 selects the light popup theme; any other value selects the dark one. Only
		// the preview inflater uses this theme.
		final int style = styleId = prefs.readInt("popup_style");
		final int defStyleId = style == 1 ? R.style.SmartNotificationPopup_Light : R.style.SmartNotificationPopup_Dark;
		final LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, defStyleId));

		// add preview
		final View preview = inflater.inflate(R.layout.view_configure_popup_preview, container, false);
		container.addView(preview);

		// add settings
		final View settings = getLayoutInflater().inflate(R.layout.view_configure_popup_settings, container, false);
		container.addView(settings);

		// The quick-reply stub must be inflated before the lookup below; until then R.id.editText
		// is not in the preview.
		final ViewStub inflate = (ViewStub) preview.findViewById(R.id.quick_reply);
		inflate.inflate();

		previewText = (TextView) preview.findViewById(R.id.editText);
		previewText.setText(getString(R.string.sample_message));
		previewText.setEnabled(false);

		// sample data
		final long now = System.currentTimeMillis();
		final Message first = new SmsItem();
		first.address = "John";
		first.setBody("Hello, how are you? Check my site using www.google.com");
		first.date = now;
		first.type = 1;

		final Message second = new SmsItem();
		second.address = "Jack";
		second.setBody("Fine thanks, and you?");
		second.date = now - 120000;
		second.type = 1;

		final Message third = new SmsItem();
		third.address = "John";
		third.setBody("Fine too, do you like SmartSMS?");
		third.date = now - 180000;
		third.type = 1;

		final MutableList<Message> messages = new MutableList<Message>(new Message[]{third, second, first});

		final SmartViewPager smartViewPager = (SmartViewPager) preview.findViewById(R.id.viewPager);

		// This subclass always returns the fixed sample list. It disables the name and speak views
		// on every bound page, so the preview cannot be used.
		pagerAdapter = new PopupPagerAdapter(this, inflater) {

			@Override
			protected final Seq<Message> getMessages() {
				return messages;
			}

			@Override
			protected final void bindView(final View view, final int position) {
				super.bindView(view, position);
				view.findViewById(R.id.name).setEnabled(false);
				view.findViewById(R.id.speak).setEnabled(false);
			}
		};

		((com.viewpagerindicator.PageIndicator) preview.findViewById(R.id.pageIndicator)).setViewPager(smartViewPager);
		disableButtons();

		// Falls back to 0 when no transition is stored.
		transitionAnim = prefs.getInt("popup_transitionAnim", 0);

		onDefaultsApplied();
	}

	@Override
	protected final String getBackupFileName() {
		return "popup_ui.xml";
	}

	/**
	 * Only direct children of R.id.buttons are disabled; deeper descendants keep their state.
	 */
	private void disableButtons() {
		final ViewGroup buttons = (ViewGroup) findViewById(R.id.buttons);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			final View child = buttons.getChildAt(i);
			child.setEnabled(false);
		}
	}

	@Override
	protected final void onDefaultsApplied() {
		setupSpinnerRow(R.id.style, "popup_style", R.string.pref_ui_style, R.array.popupStyleEntries, R.array.popupStyleValues);

		setupFontPicker(R.id.title, "popup_titleFamily", "popup_titleStyle", "popup_titleSize", R.string.pref_ui_title_font);
		setupColorRow(R.id.title, "popup_titleColor", -1, true);

		setupFontPicker(R.id.font, "popup_textFamily", "popup_textStyle", "popup_textSize", R.string.pref_ui_inbox_font);
		setupColorRow(R.id.font, "popup_textColor", -1, true);

		setupFontPicker(R.id.editTextFont, "editBox_textFamily", "editBox_textStyle", "editBox_textSize", R.string.pref_ui_editText_font);
		setupColorRow(R.id.editTextFont, "editBox_textColor", -1, true);

		setupColorRow(R.id.linkTextColor, "popup_linkTextColor", R.string.pref_ui_link_color, true);

		setupBackgroundRow("popup_backgroundMode", "popup_backgroundColor", "popup_backgroundImage");

		setupSpinnerRow(R.id.transitionAnim, "popup_transitionAnim", R.string.pref_ui_slide_anim, R.array.pagerTransitionsEntries, R.array.pagerTransitionsValues);
		// The transition row is still bound, but it is hidden below Honeycomb.
		if (!PlatformCompat.atLeastHoneycomb) {
			findViewById(R.id.transitionAnim).setVisibility(View.GONE);
		}
	}

	@Override
	public final void onSettingChanged() {
		// The branches are exclusive. If the style and the transition both change, only the style
		// branch runs. Example: newStyle 1 sets text and title to black, links to blue, background
		// mode 0, and removes the background colour. Any other style sets white, red, mode 1 and a
		// black background colour. Both paths apply the edits and then call setHomeAsUp.
		final int newTransition = prefs.getInt("popup_transitionAnim", 0);
		final int newStyle = prefs.readInt("popup_style");
		if (styleId != newStyle) {
			final int foreColor = newStyle == 1 ? Color.BLACK : Color.WHITE;
			final int linkColor = newStyle == 1 ? Color.BLUE : Color.RED;

			final ExtendedEditor editor = getPrefsEditor();
			editor
					.setInt("popup_textColor", foreColor)
					.setInt("popup_titleColor", foreColor)
					.setInt("popup_linkTextColor", linkColor);

			if (newStyle == 1) {
				editor
						.setInt("popup_backgroundMode", 0)
						.removeKey("popup_backgroundColor");
			} else {
				editor
						.setInt("popup_backgroundMode", 1)
						.setInt("popup_backgroundColor", Color.BLACK);
			}

			editor.apply();
			PlatformCompat.getInstance().setHomeAsUp(this);
		} else if (transitionAnim != newTransition) {
			PlatformCompat.getInstance().setHomeAsUp(this);
		} else {
			// With the style and transition unchanged, the preview is refreshed in place. The edit
			// box typeface is built straight from the stored family and style.
			pagerAdapter.refresh();
			previewText.setTypeface(Typeface.create(prefs.readString("editBox_textFamily"), prefs.readInt("editBox_textStyle")));
			previewText.setTextSize(prefs.readInt("editBox_textSize"));
			previewText.setTextColor(prefs.getInt("editBox_textColor", Color.BLACK));
		}
	}
}
