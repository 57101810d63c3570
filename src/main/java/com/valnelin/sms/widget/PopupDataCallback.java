/*
 * Builds the popup's lines on a background thread. Each unseen message from the MessageStore
 * becomes "sender: text". The sender and the body are swapped for fixed strings when the
 * applicable notification config hides them. The finished list is posted to the view's main-thread
 * handler.
 */
package com.valnelin.sms.widget;

import android.content.Context;

import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.fonts.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the unseen messages from the store and shows them in the popup view, the sender and the
 * text only where the notification's privacy mode allows them.
 */
public final class PopupDataCallback extends MessageRepository.ActionTask {

    private final NotificationPopupView view;

    public PopupDataCallback(NotificationPopupView view, Context context) {
        super(context);
        this.view = view;
    }

    /**
     * The store arrives as a plain Object and is cast to MessageStore, so any other type throws
     * ClassCastException.
     */
    @Override
    public final void runInBackground(Object store) {
        final AppPreferences prefs = AppPreferences.getInstance();
        final List<String> lines = new ArrayList<String>();
        for (Message message : ((MessageStore) store).listUnseenMessages().toArrayList()) {
            // The global privacy switch overrides per-contact settings: every message then uses
            // the "_private" config instead of the one for its address.
            final AppPreferences.NotificationConfig config = prefs.getBooleanPreference("globalPrivacyMode")
                    ? prefs.getNotification("_private") : prefs.getNotificationFor(message.address);
            final String name = MessageNotifier.canShowSender(config)
                    ? ContactLookup.getInstance().lookupByNumber(message.address).title : context.getString(R.string.notify_new_message);
            // The body shows only when bit 2 of privacyMode is set; e.g. 3 shows it, while 1 or 4
            // shows the privacy text instead.
            final String text = (config.readInt("privacyMode") & 2) == 2 ? message.body : context.getString(R.string.privacy_popup_text);
            lines.add(name + ": " + text);
        }
        // lines is not touched after this post, so handing it to the main thread needs no copy.
        view.handler.post(() -> view.showMessages(lines));
    }
}
