/*
 * Abstract list adapter that shows each Message as a compact row with contact picture, a direction
 * icon, contact title, body text and relative time. It uses one layout for all rows and looks up
 * the contact from ContactLookup on each bind. bindContactName and bindSnippet are overridable
 * steps for the title and text.
 */
package com.valnelin.sms.activity.message;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.ThemeAttrs;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.sms.widget.ContactPictureView;

public abstract class SimpleMessageAdapter extends AsyncListAdapter {

	/**
	 * Keeps the row's child views so binding avoids repeated lookups.
	 */
	static final class SimpleMessageViewHolder extends BaseListAdapter.ItemHolder {
		final ContactPictureView picture;
		final ImageView stateIcon;
		final TextView address;
		final TextView snippet;
		final TextView date;

		SimpleMessageViewHolder(View view) {
			super(view);
			picture = (ContactPictureView) view.findViewById(R.id.picture);
			stateIcon = (ImageView) view.findViewById(R.id.state);
			address = (TextView) view.findViewById(R.id.address);
			snippet = (TextView) view.findViewById(R.id.snippet);
			date = (TextView) view.findViewById(R.id.date);
		}
	}

	private final Activity activity;
	private final ContactLookup contactCache;

	public SimpleMessageAdapter(Activity activity) {
		this.activity = activity;
		this.contactCache = ContactLookup.getInstance();
	}

	@Override
	protected final BaseListAdapter.ItemHolder createViewHolder(ViewGroup parent, int viewType) {
		final View view = activity.getLayoutInflater().inflate(R.layout.view_simple_message, parent, false);
		return new SimpleMessageViewHolder(view);
	}

	@Override
	protected final void bindItem(BaseListAdapter.ItemHolder holder, Object item, int position) {
		final SimpleMessageViewHolder views = (SimpleMessageViewHolder) holder;
		final Message message = (Message) item;

		final Contact conversation = contactCache.lookupByNumber(message.address);
		views.picture.setContact(conversation);
		// Inbox messages get the theme's expand icon and others the collapse icon, both resolved
		// from theme attributes.
		views.stateIcon.setImageResource(ThemeAttrs.getAttrResourceId(activity,
				message.isInbox() ? R.attr.ic_navigation_expand : R.attr.ic_navigation_collapse));
		bindContactName(views.address, conversation);
		bindSnippet(views.snippet, message);
		// Time is shown relative to now, not as an absolute date.
		views.date.setText(MessageUtils.formatRelativeTime(activity, message.date));
	}

	/**
	 * Default shows the contact title; subclasses can override it to change the displayed name.
	 */
	public void bindContactName(TextView view, Contact conversation) {
		view.setText(conversation.title);
	}

	/**
	 * Default shows the whole body unchanged.
	 */
	public void bindSnippet(TextView view, Message message) {
		view.setText(message.body);
	}
}
