/*
 * Draws the unread widget: onUpdate sums unreadCount over every conversation in the repository,
 * writes the total into the widget text and makes a tap open the conversation list.
 */
package com.valnelin.sms.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.widget.RemoteViews;

import com.valnelin.list.CursorList;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.ActivityLauncher;
import com.valnelin.sms.data.Conversation;
import com.valnelin.sms.data.MessageRepository;

/**
 * The home screen widget with the unread count; UpdateUnreadWidgetReceiver asks it to update. A tap
 * opens the conversation list.
 */
public final class UnreadMessageWidget extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        int unread = 0;
        // The repository is released in the outer finally and the cursor list is closed in the
        // inner one before that release, even when iteration throws.
        final MessageRepository repository = MessageRepository.ensureLockState();
        try {
            final CursorList<Conversation> conversations = repository.acquire().listConversations(0);
            try {
                for (Conversation conversation : conversations) {
                    // E.g. conversations with 3, 0 and 2 unread give a total of 5.
                    unread += conversation.unreadCount;
                }
            } finally {
                conversations.close();
            }
        } finally {
            repository.release();
        }
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_unread);
        views.setTextViewText(R.id.widgetCount, String.valueOf(unread));
        // Request code 0 with FLAG_UPDATE_CURRENT means all widget instances share this one
        // PendingIntent.
        views.setOnClickPendingIntent(R.id.widgetRoot, PendingIntent.getActivity(context, 0,
                ActivityLauncher.conversationListIntent(context), PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
