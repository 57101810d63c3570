package com.valnelin.sms.widget;

import android.content.Context;

import com.valnelin.sms.data.Message2;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;

import java.util.List;

/**
 * Reads the unseen messages from the store and shows them in the popup view.
 */
public final class PopupDataCallback extends MessageRepository.ActionTask {

    private final NotificationPopupView view;

    public PopupDataCallback(NotificationPopupView view, Context context) {
        super(context);
        this.view = view;
    }

    @Override
    public final void runInBackground(Object store) {
        final List<Message2> messages = ((MessageStore) store).listUnseenMessages().toArrayList();
        view.handler.post(() -> view.showMessages(messages));
    }
}
