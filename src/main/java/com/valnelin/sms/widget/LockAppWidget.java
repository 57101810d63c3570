/*
 * Draws the lock widget: each update reads the lockActivityWithPassword preference, shows the on
 * or off text for it, and makes a tap open SetUnlockFromWidgetActivity.
 */
package com.valnelin.sms.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valnelin.sms.R;
import com.valnelin.sms.activity.support.SetUnlockFromWidgetActivity;
import com.valnelin.sms.fonts.AppPreferences;

/**
 * The home screen widget that turns the app lock on and off (SetUnlockFromWidgetActivity); the
 * settings and that screen ask it to update when the lock changes.
 */
public final class LockAppWidget extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The label is read fresh on each update, so a changed lock only shows after something
        // triggers onUpdate again.
        final boolean locked = AppPreferences.getInstance().getBooleanPreference("lockActivityWithPassword");
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_lock);
        views.setTextViewText(R.id.widgetLock, context.getString(locked ? R.string.widget_lock_on : R.string.widget_lock_off));
        // Request code 0 with FLAG_UPDATE_CURRENT gives every widget instance the same
        // PendingIntent, and one RemoteViews is pushed to all appWidgetIds at once.
        views.setOnClickPendingIntent(R.id.widgetLock, PendingIntent.getActivity(context, 0,
                new Intent(context, SetUnlockFromWidgetActivity.class), PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
