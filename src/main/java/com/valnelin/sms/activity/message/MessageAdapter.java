/*
 * Binds Message items into a list of flat rows or bubbles, with colours, fonts and sizes read from
 * an appearance preference set. The constructor loads the default appearance and styles the
 * container and list divider. setPreferences swaps the set, restyles and calls notifyChanged so
 * rows are rebuilt. getItemViewType picks one of four layouts from message_style and direction,
 * and createViewHolder inflates it. bindMessage applies direction-specific styling, and
 * bindCommonFields fills body, attachment thumbnail, date and icons, comparing with the previous
 * row to hide close timestamps.
 */
package com.valnelin.sms.activity.message;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valnelin.SqlPreferences;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MmsMessage;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.BitmapLoader;
import com.valnelin.utils.PlatformCompat;

public class MessageAdapter extends AsyncListAdapter {

	/**
	 * Indexed by view type: even indices are inbox layouts and odd are outbox; 0 and 1 are simple
	 * rows (message_style 1), 2 and 3 are bubbles. The order must match getItemViewType and the
	 * parity test in createViewHolder.
	 */
	private final int[] messageLayouts = {
		R.layout.message_inbox_simple,
		R.layout.message_outbox_simple,
		R.layout.message_inbox_bubbles,
		R.layout.message_outbox_bubbles,
	};
	private final Context context;
	/**
	 * Only its background is changed by applyStyle; each row's own background is handled per bind
	 * by applyBackground.
	 */
	private final View container;
	private final ListView listView;
	private final AppPreferences settings;

	/**
	 * Every bind and view-type decision reads this set, so replacing it should go through
	 * setPreferences to restyle and redraw.
	 */
	private SqlPreferences preferences;

	public MessageAdapter(Context context,
				   View container, ListView listView) {
		this.context = context;
		this.container = container;
		this.listView = listView;
		settings = AppPreferences.getInstance();
		preferences = settings.getAppearance("_default");
		// False because no rows have been bound yet, so there is nothing to refresh.
		applyStyle(false);
	}

	public final void setPreferences(SqlPreferences preferences) {
		this.preferences = preferences;
		applyStyle(true);
	}

	/**
	 * message_backgroundMode 1 sets a solid colour and 2 loads an image from a content Uri scaled
	 * to the display; any other value uses the theme's ActivityBackground. In modes 1 and 2 the
	 * current background is left as is when the key is absent. Then a 1px divider is set, black
	 * only for message_style 1.
	 */
	public final void applyStyle(boolean updateLayouts) {
		SqlPreferences globalSettings = preferences;
		switch (globalSettings.getInt("message_backgroundMode", 0)) {
			case 1:
				if (globalSettings.contains("message_backgroundColor")) {
					container.setBackgroundColor(globalSettings.readInt("message_backgroundColor"));
				}
				break;
			case 2:
				if (globalSettings.contains("message_backgroundImage")) {
					final BitmapLoader bitmapLoader = new BitmapLoader().resizeToDisplay(context.getResources());
					final Uri uri = globalSettings.readUri("message_backgroundImage");
					final BitmapLoader contentLoader = bitmapLoader.fromContent(context.getContentResolver(), uri);
					final PlatformCompat compat = PlatformCompat.getInstance();
					final Resources resources = context.getResources();
					compat.setViewBackground(container, new BitmapDrawable(resources, contentLoader.load()));
				}
				break;
			default: {
				// fall back to the theme's activity background
				final TypedArray array = context.getTheme()
						.obtainStyledAttributes(AppPreferences.getInstance().getActivityTheme(),
								new int[]{R.attr.ActivityBackground});
				// The theme attribute is first treated as a drawable reference; if resolving it
				// throws NotFoundException, the same attribute is read as a colour instead.
				try {
					final int resourceId = array.getResourceId(0, 0);
					final Drawable drawable = PlatformCompat.getInstance().getDrawableCompat(context, resourceId);
					PlatformCompat.getInstance().setViewBackground(container, drawable);
				} catch (Resources.NotFoundException e) {
					container.setBackgroundColor(array.getColor(0, 0));
				} finally {
					// Recycled in finally so the TypedArray is released on both the drawable and
					// the colour path.
					array.recycle();
				}
				break;
			}
		}

		// Colour 0 is fully transparent, so any style but 1 gets an invisible 1px divider.
		int dividerColor = 0;
		if (globalSettings.getInt("message_style", 2) == 1) {
			dividerColor = Color.BLACK;
		}

		listView.setDivider(new ColorDrawable(dividerColor));
		listView.setDividerHeight(1);
		listView.invalidate();
		if (updateLayouts) {
			// Rows are rebound only on request; a style change can also switch layouts through
			// getItemViewType.
			notifyChanged();
		}
	}

	/**
	 * warningIcon and progressBar are looked up only for outbox layouts and stay null for inbox
	 * holders, so only the outbox branch of bindMessage touches them.
	 */
	public static final class MessageViewHolder extends BaseListAdapter.ItemHolder {
		final ViewGroup background;
		public final TextView body;
		final ViewGroup mmsLayout;
		final ImageView mmsImage;
		final TextView date;
		final ImageView lockedIcon;
		final ImageView starredIcon;
		final ImageView deliveredIcon;
		final ImageView warningIcon;
		final ProgressBar progressBar;

		MessageViewHolder(View mainLayout, boolean inbox) {
			super(mainLayout);
			background = (ViewGroup) mainLayout.findViewById(R.id.messageBackground);
			body = (TextView) background.findViewById(R.id.message);
			mmsLayout = (ViewGroup) background.findViewById(R.id.mmsLayout);
			mmsImage = (ImageView) mmsLayout.findViewById(R.id.imageView);
			date = (TextView) mainLayout.findViewById(R.id.date);
			lockedIcon = (ImageView) mainLayout.findViewById(R.id.locked);
			starredIcon = (ImageView) mainLayout.findViewById(R.id.starred);
			deliveredIcon = (ImageView) mainLayout.findViewById(R.id.delivered);
			warningIcon = inbox ? null : (ImageView) mainLayout.findViewById(R.id.warning);
			progressBar = inbox ? null : (ProgressBar) mainLayout.findViewById(R.id.progress);
		}
	}

	@Override
	public final View getItemView(BaseListAdapter.ItemHolder holder) {
		// The base adapter's item view is the message background group, not the inflated root.
		return ((MessageViewHolder) holder).background;
	}

	@Override
	protected final BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, int viewType) {
		// viewType comes from getItemViewType, so it is 0 to 3; e.g. an outbox bubble is type 3,
		// odd, so inbox is false and the warning and progress views are looked up.
		final int layoutResId = messageLayouts[viewType];
		final boolean inbox = viewType % 2 == 0;
		final View mainLayout = LayoutInflater.from(context)
				.inflate(layoutResId, parent, false);

		final int messageStyle = preferences.readInt("message_style");
		final MessageViewHolder holder =
				new MessageViewHolder(mainLayout, inbox);
		// A 2dp elevation converted to pixels for the screen density.
		ViewCompat.setElevation(holder.background, PlatformCompat.dipToPixels(context.getResources(), 2));
		return holder;
	}

	@Override
	public void bindItem(BaseListAdapter.ItemHolder holder, Object o, int position) {
		bindMessage((MessageViewHolder) holder, (Message) o, position);
	}

	@Override
	public final Object getItem(int position) {
		return getMessage(position);
	}

	@Override
	public final int getViewTypeCount() {
		// Four layouts give four view types, matching the 0 to 3 range getItemViewType returns.
		return messageLayouts.length;
	}

	@Override
	public final int getItemViewType(int position) {
		final Message message = getMessage(position);
		// Style 1 selects simple rows 0 or 1; any other value, including the default 2, selects
		// bubbles 2 or 3.
		switch (preferences.readInt("message_style")) {
			case 1:
				return message.isInbox() ? 0 : 1;
			default:
				return message.isInbox() ? 2 : 3;
		}
	}

	public final Message getMessage(int position) {
		final Message message = (Message) super.getItem(position);
		// The position is written into the message on every fetch, so index always reflects the
		// latest lookup.
		message.index = position;
		return message;
	}

	public void bindMessage(final MessageViewHolder holder,
							final Message message,
							int position) {
		// The inbox path binds common fields first and then applies inbox styling; the outbox path
		// sets status icons and styling and binds common fields last. A missing colour key leaves
		// the layout's default.
		if (message.isInbox()) {
			bindCommonFields(holder, message, position);

			// inbox
			holder.body.setTextSize(preferences.readInt("message_inboxTextSize"));
			final Typeface typeface = loadTypeface("message_inboxTextFamily", "message_inboxTextStyle");
			if (typeface != null) {
				holder.body.setTypeface(typeface);
			}

			if (preferences.contains("message_inboxTextColor")) {
				holder.body.setTextColor(preferences.readInt("message_inboxTextColor"));
			}

			if (preferences.contains("message_inboxBackground")) {
				applyBackground(preferences.readInt("message_style"),
							 holder.background,
							 preferences.readInt("message_inboxBackground"));
			}
		} else {
			holder.warningIcon.setFocusable(false);
			// Type 5 shows the warning icon and type 4 the progress bar; type 4 is also the case
			// bindCommonFields labels as sending.
			holder.warningIcon.setVisibility(message.type == 5 ?
					   View.VISIBLE : View.GONE);
			holder.progressBar.setVisibility(message.type == 4 ?
					   View.VISIBLE : View.GONE);

			holder.body.setTextSize(preferences.readInt("message_outboxTextSize"));
			// The delivered tick is shown only for outbox rows.
			holder.deliveredIcon.setVisibility(message.delivered ? View.VISIBLE : View.GONE);

			final Typeface typeface = loadTypeface("message_outboxTextFamily", "message_outboxTextStyle");
			if (typeface != null) {
				holder.body.setTypeface(typeface);
			}

			if (preferences.contains("message_outboxTextColor")) {
				holder.body.setTextColor(preferences.readInt("message_outboxTextColor"));
			}

			if (preferences.contains("message_outboxBackground")) {
				applyBackground(preferences.readInt("message_style"),
							 holder.background,
							 preferences.readInt("message_outboxBackground"));
			}

			bindCommonFields(holder, message, position);
		}
	}

	/**
	 * For bubbles (style 2) the colour tints the existing background drawable with SRC_ATOP,
	 * keeping its shape; otherwise the background is replaced by a flat colour.
	 */
	private static void applyBackground(int style, View background, int color) {
		if (style == 2) {
			background.getBackground().setColorFilter(
					new PorterDuffColorFilter(color,
											  PorterDuff.Mode.SRC_ATOP
					));
		} else {
			background.setBackgroundColor(color);
		}
	}

	private Typeface loadTypeface(String keyFamily, String keyStyle) {
		return TextHighlighter.loadTypeface(context, preferences, keyFamily, keyStyle);
	}

	/**
	 * Emoticons are applied first, then links are added as spans; if applyEmoticons returns null,
	 * null is returned without linkifying.
	 */
	public Spannable linkify(final TextView textView, final String text) {
		Spannable spannable = EmoticonManager.getInstance(context)
				.applyEmoticons(textView, text);
		if (spannable != null) {
			Linkify.addLinks(spannable, Linkify.ALL);
		}

		return spannable;
	}

	private void bindCommonFields(final MessageViewHolder holder,
								  final Message message,
								  int position) {
		/* chat */
		{
			final Spannable spannable = linkify(holder.body, message.body);
			// The mask is cleared because linkify already added link spans; the text view is made
			// non-focusable so it does not take focus from the row.
			holder.body.setAutoLinkMask(0);
			holder.body.setFocusable(false);
			holder.body.setText(spannable);
			holder.body.setLinkTextColor(preferences.readInt("message_linkTextColor"));

			MmsMessage mms = message.asMms();
			// Only MMS messages show the attachment area; an MMS without an attachment clears the
			// image so a reused row shows no old thumbnail.
			if (mms != null) {
				if (mms.attachment != null) {
					holder.mmsImage.setImageBitmap(mms.attachment.loadThumbnail());
				} else {
					holder.mmsImage.setImageDrawable(null);
				}
				holder.mmsLayout.setVisibility(View.VISIBLE);
			} else {
				holder.mmsLayout.setVisibility(View.GONE);
			}
		}

		/* date */
		{
			holder.date.setTextSize(preferences.readInt("message_dateTextSize"));
			Typeface typeface = loadTypeface("message_dateTextFamily", "message_dateTextStyle");
			if (typeface != null) {
				holder.date.setTypeface(typeface);
			}
			if (preferences.contains("message_dateTextColor")) {
				holder.date.setTextColor(preferences.readInt("message_dateTextColor"));
			}

			// A type 4 message shows the sending label in place of a timestamp.
			final CharSequence strDate = (message.type == 4)
					? context.getString(R.string.sms_sending)
					: MessageUtils.formatDateTime(context, message.date);
			holder.date.setText(strDate);
		}

		holder.lockedIcon.setVisibility(message.locked ? View.VISIBLE : View.GONE);
		// Bit 0 of flags marks the message as starred.
		holder.starredIcon.setVisibility(((message.flags & 1) == 1) ?
				View.VISIBLE : View.GONE);

		// skip date if the time difference between two adjacent
		// messages is small
		if (position > 0) {
			// The date is hidden when the setting is on, the message is not type 4 and it lies
			// within 60000 ms of the previous row; e.g. dates 10000 ms apart hide the later row's
			// date. Both branches set visibility because list rows are reused.
			boolean showDate = true;
			final Message lastMessage = getMessage(position - 1);
			if (message.type != 4
					&& settings.getBooleanPreference("hideTimeWhenCloseToEachOther")
					&& Math.abs(message.date - lastMessage.date) < 60000) {
				showDate = false;
			}
			holder.date.setVisibility(showDate ? View.VISIBLE : View.GONE);
		} else {
			holder.date.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final long getItemId(int position) {
		// The message's database row id serves as the item id.
		return getMessage(position).rowId;
	}
}
