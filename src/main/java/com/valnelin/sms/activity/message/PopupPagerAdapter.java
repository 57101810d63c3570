/*
 * Shows a popup ViewPager with one notification card per message from getMessages, which
 * subclasses supply and which is read on every count and bind. The constructor applies the page
 * transition from the _popup appearance, then calls refresh. refresh styles the root background
 * and page indicator and sets this as the pager's adapter so pages are rebuilt. instantiateItem
 * inflates a card and bindView fills it according to the address's privacyMode bits: bit 1 reveals
 * the contact, bit 2 the body and speak button.
 */
package com.valnelin.sms.activity.message;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import com.viewpagerindicator.CirclePageIndicator;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.lazy.Seq;

import com.valnelin.ThemeAttrs;
import com.valnelin.SqlPreferences;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.sms.CrashReporter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.widget.ContactPictureView;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.IntentUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.views.Transitions;

import java.util.Date;

public abstract class PopupPagerAdapter extends PagerAdapter {
	private final LayoutInflater inflater;
	private final FragmentActivity activity;
	private final ViewPager viewPager;
	/**
	 * Reloaded by each refresh; bindView reads card styling from it.
	 */
	private AppPreferences.Appearance popupSettings;

	/**
	 * Child views of a card, looked up once and stored as the card's tag.
	 */
	static final class PopupViewHolder {
		TextView name;
		TextView address;
		TextView date;
		TextView notificationText;
		ImageButton speakButton;
		ContactPictureView picture;
		ImageView imageView;
	}

	/**
	 * getCount and bindView both call this, so positions index into it consistently only if it
	 * returns the same order each time.
	 */
	protected abstract Seq<Message> getMessages();

	public PopupPagerAdapter(FragmentActivity activity) {
		this(activity, activity.getLayoutInflater());
	}

	public PopupPagerAdapter(FragmentActivity activity,
							 LayoutInflater inflater) {
		this.activity = activity;
		viewPager = (ViewPager) activity.findViewById(R.id.viewPager);

		AppPreferences settings = AppPreferences.getInstance();
		popupSettings = settings.getAppearance("_popup");
			/* layout transition animation */
		int transIdx = popupSettings.getInt("popup_transitionAnim",
											0);
		Transitions.applyTransition(viewPager, Transitions.TransitionType.all()[transIdx]);

		this.inflater = inflater;

		// refresh also sets this as the pager's adapter, so the popup is fully wired once
		// construction returns.
		refresh();
	}

	/**
	 * Background mode 0 uses the stock popup drawable, 1 tints that drawable with the chosen
	 * colour, and 2 loads a rounded image scaled to the display. Other modes, or a missing key,
	 * leave the background unchanged.
	 */
	public final void refresh() {
		final FragmentActivity activity = this.activity;
		View background = activity.findViewById(R.id.root);
		final AppPreferences settings = AppPreferences.getInstance();
		String popupPrefix = "_popup";
		popupSettings = settings.getAppearance(popupPrefix);
		SqlPreferences style = popupSettings;

		switch (style.readInt("popup_backgroundMode")) {
			case 0:
				background.setBackgroundResource(R.drawable.popup_bg);
				break;
			case 1:
				if (style.contains("popup_backgroundColor")) {
					final int color = style.readInt("popup_backgroundColor");
					final Drawable drawable = PlatformCompat.getInstance().getDrawableCompat(
							activity, R.drawable.popup_bg);
					drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
					PlatformCompat.getInstance().setViewBackground(background, drawable);
				}
				break;
			case 2:
				if (style.contains("popup_backgroundImage")) {
					// load the bitmap
					BitmapLoader bitmapLoader = new BitmapLoader()
							.resizeToDisplay(activity.getResources())
							.fromContent(activity.getContentResolver(),
										 style.readUri("popup_backgroundImage")
							);
					// The image is set only if loading returned a bitmap, so a failed load keeps
					// the previous background.
					bitmapLoader.scaleType = BitmapLoader.ScaleType.ROUNDED;
					final Bitmap bitmap = bitmapLoader.load();
					if (bitmap != null) {
						PlatformCompat.getInstance().setViewBackground(
								background,
								new BitmapDrawable(activity.getResources(),
												   bitmap));
					}
				}
				break;
			default:
				break;
		}

		final CirclePageIndicator mIndicator = (CirclePageIndicator) activity.findViewById(R.id.pageIndicator);
		final int color =ThemeAttrs.getThemeColor(inflater.getContext(), R.attr.CircleIndicatorColor);
		mIndicator.setFillColor(color);
		mIndicator.setStrokeColor(color);

		background.invalidate();

		// Setting the adapter again makes the pager drop and re-create its pages with the new
		// style.
		viewPager.setAdapter(this);
	}

	@Override
	public int getCount() {
		return getMessages().size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View view = inflater.inflate(R.layout.view_notification_content, container, false);

		// Bind failures are reported instead of thrown, so the page is still added even if partly
		// filled.
		try {
			bindView(view, position);
		} catch (RuntimeException e) {
			CrashReporter.logException(e);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The object instantiateItem returns is the page view itself.
		return object == view;
	}

	/**
	 * Looks up the message at position, its per-address notification config and its contact, then
	 * fills the card.
	 */
	protected void bindView(View convertView, int position) {
		final FragmentActivity activity = this.activity;
		Seq<Message> messages = getMessages();
		final AppPreferences settings = AppPreferences.getInstance();
		final Message message = messages.get(position);
		final AppPreferences.NotificationConfig notification =
				settings.getNotificationFor(message.address);

		final ContactLookup contactLookup = ContactLookup.getInstance();
		final Contact conversation = contactLookup.lookupByNumber(message.address);

		// initialize view holder
		PopupViewHolder views = (PopupViewHolder) convertView.getTag();
		if (views == null) {
			views = new PopupViewHolder();
			views.name =(TextView) convertView.findViewById(R.id.name);
			views.address =(TextView) convertView.findViewById(R.id.address);
			views.date =(TextView) convertView.findViewById(R.id.date);
			views.notificationText =(TextView) convertView.findViewById(R.id.notificationText);
			views.picture =(ContactPictureView) convertView.findViewById(R.id.picture);
			views.speakButton =(ImageButton) convertView.findViewById(R.id.speak);
			views.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			convertView.setTag(views);
		}

		String name;
		String address;

		// privacy mode: bit 1 allows showing the contact
		if ((notification.readInt("privacyMode") & 1) == 1) {
			name = conversation.title;
			// The address line is dropped when the title is the same string as the contact's
			// number, so it is not shown twice.
			address = name.equals(conversation.address)
					? null
					: message.address;

			views.picture.setContact(conversation);
			// Tapping the name asks for confirmation and then opens the dialer for the contact's
			// number.
			views.name.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					StyledDialogBuilder.yesNoDialog(activity)
							.setMessage(activity.getString(R.string.ask_call_contact,
														   conversation.title))
							.setPositiveListener(dialog -> IntentUtils.startActivitySafely(
									dialog.getHostActivity(),
									IntentUtils.dialIntent(conversation.address)
							))
							.show2();
				}
			});
		} else {
			// Without bit 1 the card shows a generic title and the default photo. Each page is
			// freshly inflated, so no name listener from another message remains.
			name = activity.getString(R.string.notify_new_message);
			address = null;

			views.picture.setImageBitmap(ContactLookup.getDefaultPhoto(activity));
		}

		final SqlPreferences style = popupSettings;

		// Colour, size and typeface keys are optional; absent keys keep the layout's defaults.
		if (style.contains("popup_textColor")) {
			final int color = style.readInt("popup_textColor");
			views.date.setTextColor(color);
			views.notificationText.setTextColor(color);
		}

		if (style.contains("popup_titleColor")) {
			final int color = style.readInt("popup_titleColor");
			views.name.setTextColor(color);
			views.address.setTextColor(color);
		}

		if (style.contains("popup_titleSize")) {
			views.name.setTextSize(style.readInt("popup_titleSize"));
		}

		{
			final Typeface typeface = TextHighlighter.loadTypeface(activity, popupSettings, "popup_titleFamily", "popup_titleStyle");
			if (typeface != null) {
				views.name.setTypeface(typeface);
			}
		}

		views.name.setText(name);
		// A null address hides the address line.
		views.address.setVisibility(address == null ? View.GONE : View.VISIBLE);
		views.address.setText(address);

		views.date.setText(DateFormat.getTimeFormat(activity)
				.format(new Date(message.date)));


		// message body
		views.notificationText.setAutoLinkMask(
				settings.getBooleanPreference("hyperlinkInPopup")
						? Linkify.ALL : 0
		);
		views.notificationText.setLinkTextColor(popupSettings.readInt("popup_linkTextColor"));
		// Bit 2 reveals the body; otherwise a fixed placeholder text is shown. E.g. privacyMode 3
		// shows both contact and body, while 1 shows only the contact.
		String strMessage = (notification.readInt("privacyMode") & 2) == 2
				? message.body : activity.getString(R.string.privacy_popup_text);

		// A thumbnail is shown only for an MMS that has an attachment.
		if (message.isMms() && message.asMms().attachment != null) {
			MmsMessage mms = message.asMms();
			new BitmapLoader().fromSupplier(mms.attachment::loadThumbnail).into(views.imageView);
			views.imageView.setVisibility(View.VISIBLE);
		} else {
			views.imageView.setVisibility(View.GONE);
		}

		{
			final Typeface typeface = TextHighlighter.loadTypeface(activity, popupSettings, "popup_textFamily", "popup_textStyle");
			if (typeface != null) {
				views.notificationText.setTypeface(typeface);
			}
		}

		// set text size
		views.notificationText.setTextSize(style.readInt("popup_textSize"));
		views.notificationText.setText(
				EmoticonManager.getInstance(activity).applyEmoticons(views.notificationText, strMessage));

		// The speak button needs both the popupSpeakMessage setting and bit 2, so it appears only
		// when the body itself is visible.
		final boolean extendedMode = settings.getBooleanPreference("popupSpeakMessage") &&
				(notification.readInt("privacyMode") & 2) == 2;
		views.speakButton.setVisibility(extendedMode ? View.VISIBLE : View.GONE);
		views.speakButton.setOnClickListener(SpeakClickListener.create(activity, message));
	}
}
