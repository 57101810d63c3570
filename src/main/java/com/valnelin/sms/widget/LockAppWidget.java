package com.valnelin.sms.widget;

import android.appwidget.AppWidgetProvider;

/**
 * The home screen widget that turns the app lock on and off (SetUnlockFromWidgetActivity); the
 * settings and that screen ask it to update when the lock changes.
 */
public final class LockAppWidget extends AppWidgetProvider {
}
