package com.valnelin.sms.widget;

import android.appwidget.AppWidgetProvider;

/**
 * The home screen widget with the unread count; UpdateUnreadWidgetReceiver asks it to update.
 */
public final class UnreadMessageWidget extends AppWidgetProvider {
}
