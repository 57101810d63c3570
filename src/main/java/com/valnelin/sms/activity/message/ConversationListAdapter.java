package com.valnelin.sms.activity.message;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v4.view.ViewCompat;
import android.text.Spannable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.ThemeAttrs;
import com.valnelin.list.AsyncListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.NotificationDefaults;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.sms.widget.ContactPictureView;
import com.valnelin.utils.PlatformCompat;

/**
 * Binds Conversation items into swipeable rows. Fonts, sizes and colours come from the
 * "_default" appearance preferences, with theme attributes as fallbacks.
 */
public class ConversationListAdapter extends AsyncListAdapter implements NotificationDefaults {

    private final Activity activity;
    private final AppPreferences.Appearance preferences;
    int selectedColor, backgroundColor;

    @Override
    protected final ItemHolder createViewHolder(ViewGroup parent, int viewType) {
        final View view = this.activity.getLayoutInflater().inflate(
                R.layout.view_conversation_single, parent, false);
        return new ConversationViewHolder(view);
    }

    /**
     * Called with the row's holder when its contact picture is tapped. Does nothing here.
     */
    public void onToggleSelection(final ConversationViewHolder holder) {
        // to be implemented by subclass
    }

    @Override
    public void bindItem(ItemHolder viewHolder, Object item, int index) {
        bindConversation((ConversationViewHolder) viewHolder, (Conversation) item, index);
    }

    @Override
    public final Object getItem(final int position) {
        return getConversation(position);
    }

    public ConversationListAdapter(final Activity activity) {
        this.activity = activity;
        this.preferences = AppPreferences.getInstance().getAppearance("_default");
        // false, because at construction there is nothing to refresh yet.
        reloadColors(false);
    }

    /**
     * Reload global colors
     * @param refresh indicate whether to refresh the list
     */
    public final void reloadColors(final boolean refresh) {
        backgroundColor = preferences.getInt("conversation_backgroundColor",
                ThemeAttrs.getThemeColor(activity, R.attr.ConversationBackground));
        selectedColor = ThemeAttrs.getThemeColor(activity, R.attr.ListViewSelection);
        if (refresh) {
            notifyChanged();
        }
    }
    
    private Typeface loadFontFace(final String family, final String style) {
        return TextHighlighter.loadTypeface(activity, preferences, family, style);
    }
    
    /**
     * Stamps the position onto the returned item so it knows its current index. A null item is
     * returned unchanged.
     */
    public final Conversation getConversation(final int position) {
        final Conversation c = (Conversation) super.getItem(position);
        if (c != null) {
            c.index = position;
        }
        return c;
    }

    @Override
    public final long getItemId(final int position) {
        return getConversation(position).rowId;
    }

    public void bindConversation(final ConversationViewHolder holder,
                                 final Conversation conversation,
                                 final int position) {

        final boolean isSelected = isSelected(position);

        holder.frontView.setBackgroundColor(isSelected ? selectedColor : backgroundColor);

        // 5 dp converted to pixels for a selected row, 0 otherwise.
        ViewCompat.setElevation(holder.frontView,
                isSelected ? PlatformCompat.dipToPixels(activity.getResources(), 5) : 0);

        // A thread without a contact gets a Contact built from its address only.
        final Contact c = conversation.contact != null ? conversation.contact
                : new Contact(conversation.address);

        String displayName = c.title;
        // Size and colour are applied only when the key exists, otherwise the view keeps its
        // current value.
        if (preferences.contains("conversation_senderTextSize")) {
            holder.addressView.setTextSize(preferences.readInt("conversation_senderTextSize"));
        }
        if (preferences.contains("conversation_senderTextColor")) {
            holder.addressView.setTextColor(preferences.readInt("conversation_senderTextColor"));
        }
        final Typeface aTypeface = loadFontFace("conversation_senderTextFamily", null);
        if (aTypeface != null) {
            holder.addressView.setTypeface(aTypeface);
        }
        // Adds the total only above one message, e.g. 12 messages shows the title followed by "
        // (12)".
        if(conversation.messageCount > 1 && preferences.readBoolean("conversation_showTotal")){
        	displayName += " ("+conversation.messageCount+")";
        }
        holder.addressView.setText(displayName);

        if (preferences.contains("conversation_dateTextSize")) {
            holder.dateView.setTextSize(preferences.readInt("conversation_dateTextSize"));
        }
        if (preferences.contains("conversation_dateTextColor")) {
            holder.dateView.setTextColor(preferences.readInt("conversation_dateTextColor"));
        }
        final Typeface dTypeface = loadFontFace(
                "conversation_dateTextFamily", "conversation_dateTextStyle");
        holder.dateView.setTypeface(dTypeface);
        // A date of 0 or less hides the date view instead of showing a time.
        if (conversation.date > 0) {
            holder.dateView.setText(MessageUtils.formatRelativeTime(activity, conversation.date));
            holder.dateView.setVisibility(View.VISIBLE);
        } else {
            holder.dateView.setVisibility(View.GONE);
        }

        if (preferences.contains("conversation_snippetTextSize")) {
            holder.snippetView.setTextSize(preferences.readInt("conversation_snippetTextSize"));
        }
        if (preferences.contains("conversation_snippetTextColor")) {
            holder.snippetView.setTextColor(preferences.readInt("conversation_snippetTextColor"));
        }
        final Typeface sTypeface = loadFontFace("conversation_snippetTextFamily", null);
        holder.snippetView.setTypeface(sTypeface);

        // Must come after the typefaces above: bold is laid on the chosen font, so unread threads
        // (count above 0) are bold in both sender and snippet.
        holder.addressView.setTypeface(holder.addressView.getTypeface(),
                conversation.unreadCount == 0 ? Typeface.NORMAL : Typeface.BOLD);
        holder.snippetView.setTypeface(holder.snippetView.getTypeface(),
                conversation.unreadCount == 0 ? Typeface.NORMAL : Typeface.BOLD);
        String message = conversation.snippet;
        final Spannable spanMsg = EmoticonManager.getInstance(activity)
                .applyEmoticons(holder.snippetView, message);

        holder.snippetView.setText(spanMsg);
        //show arrows according to settings
        holder.stateIcon.setVisibility(preferences.readBoolean("conversation_showArrows")?View.VISIBLE:View.GONE);
        holder.stateIcon.setImageResource(ThemeAttrs.getAttrResourceId(activity,
                conversation.lastFailed ?
                        R.attr.ic_navigation_expand : R.attr.ic_navigation_collapse));

        final ContactPhotoLoader loader = ContactPhotoLoader.getInstance();
        if (selectionMode && !loader.isCached(c)) {
            holder.pictureView.setImageBitmap(ContactLookup.getDefaultPhoto(activity));
        } else {
            holder.pictureView.setContact(c);
        }
        holder.attachmentIcon.setVisibility(conversation.hasAttachments ?
                View.VISIBLE : View.GONE);

        final boolean doShowUnreadCount = conversation.unreadCount > 0
                && preferences.readBoolean("conversation_showUnread");

        holder.countView.setVisibility(doShowUnreadCount ? View.VISIBLE : View.GONE);
        // The count text is always set, and only its visibility depends on the preference.
        holder.countView.setText(String.valueOf(conversation.unreadCount));
        holder.blockedIcon.setVisibility(c.blocked ? View.VISIBLE : View.GONE);
        // state is a bit set: value 1 shows the draft label and value 2 the warning icon. For
        // example, state 3 shows both.
        holder.draftView.setVisibility((conversation.state & 1) == 1
                ? View.VISIBLE : View.GONE);
        holder.warningIcon.setVisibility((conversation.state & 2) == 2
                ? View.VISIBLE : View.GONE);
    }

    public final class ConversationViewHolder extends ItemHolder {

        final TextView addressView;
        final TextView dateView;
        final ImageView attachmentIcon;
        final TextView snippetView;
        final ImageView blockedIcon;
        final TextView countView;
        final TextView draftView;
        final ImageView warningIcon;
        final ImageView stateIcon;

        public final View frontView;
        public final TextView backView;
        public final ContactPictureView pictureView;

        ConversationViewHolder(final View view) {
            super(view);
            addressView = (TextView) view.findViewById(R.id.address);
            dateView = (TextView) view.findViewById(R.id.date);
            attachmentIcon = (ImageView) view.findViewById(R.id.attachment);
            snippetView = (TextView) view.findViewById(R.id.snippet);
            pictureView = (ContactPictureView) view.findViewById(R.id.picture);
            blockedIcon = (ImageView) view.findViewById(R.id.blocked);
            countView = (TextView) view.findViewById(R.id.notification_count);
            draftView = (TextView) view.findViewById(R.id.draft);
            warningIcon = (ImageView) view.findViewById(R.id.warning);
            stateIcon = (ImageView) view.findViewById(R.id.state);
            
            // Forwards this holder to onToggleSelection, so subclasses decide what a picture tap
            // does.
            pictureView.setOnClickListener(v -> onToggleSelection(ConversationViewHolder.this));

            frontView = view.findViewById(R.id.swipeListFrontView);
            backView = (TextView) view.findViewById(R.id.swipeListBackView);
        }
    }
}
