/*
 * A vertical list of white text rows, one per message, whose rows are built elsewhere and handed
 * in through the main-thread handler.
 */
package com.valnelin.sms.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * The on-screen popup: one line per unseen message. Its handler runs the updates on the main
 * thread.
 */
public final class NotificationPopupView extends LinearLayout {

    /**
     * Public so background work such as PopupDataCallback can post view changes here, since views
     * may only be touched on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public NotificationPopupView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xE0202020);
    }

    final void showMessages(List<String> lines) {
        // Each call replaces every row, so an empty list leaves an empty popup.
        removeAllViews();
        for (String text : lines) {
            final TextView line = new TextView(getContext());
            line.setTextColor(Color.WHITE);
            line.setText(text);
            addView(line);
        }
    }
}
