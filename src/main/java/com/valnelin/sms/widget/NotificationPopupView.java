package com.valnelin.sms.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnelin.sms.data.Message2;

import java.util.List;

/**
 * The on-screen popup: one line per unseen message. Its handler runs the updates on the main
 * thread.
 */
public final class NotificationPopupView extends LinearLayout {

    public final Handler handler = new Handler(Looper.getMainLooper());

    public NotificationPopupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    final void showMessages(List<Message2> messages) {
        removeAllViews();
        for (Message2 message : messages) {
            final TextView line = new TextView(getContext());
            line.setText(message.address + ": " + message.body);
            addView(line);
        }
    }
}
