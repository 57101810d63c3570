/*
 * Shows a low-priority notification with a custom undo button under the fixed id 20, and sets an
 * RTC alarm that removes it after a delay. The button and the alarm both broadcast to
 * UndoBarNotificationReceiver, which calls dismissUndo to cancel the notification and the alarm;
 * for the button it then sends the caller's undo PendingIntent. The removal PendingIntent is
 * rebuilt identically each time so cancelling it matches the alarm set by show.
 */
package com.valnelin.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.valnelin.R;
import com.valnelin.utils.PlatformCompat;

public final class UndoBarNotification {

    static AlarmManager getAlarmManager(Context c) {
        return (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    }

    /* package */ static PendingIntent getRemovePendingIntent(Context context, int id) {
        Intent i = new Intent(context, UndoBarNotificationReceiver.class);
        i.setAction(UndoBarNotificationReceiver.ACTION_REMOVE_UNDO_NOTIFICATION);
        i.putExtra(UndoBarNotificationReceiver.EXTRA_NOTIFICATION_ID, id);
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Immediately dismiss the undo notification.
     *
     * @param id Notification ID
     */
    public static void dismissUndo(Context context, int id) {
        NotificationPoster.getInstance(context).cancel(id);
        PendingIntent p = getRemovePendingIntent(context, id);
        getAlarmManager(context).cancel(p);
    }

    public static final class UndoBarBuilder {

        private final Context context;
        /**
         * Public fields are set directly before show; zero icons take defaults and a null message
         * leaves the layout's text untouched.
         */
        public String message;
        public int smallIcon;
        public int undoIcon;
        /**
         * Only assigned inside show, so it always ends up as the resource value doubled.
         */
        private int durationMs;
        private PendingIntent undoIntent;
        /**
         * Passed to setAutoCancel, so by default a tap on the notification dismisses it.
         */
        private boolean autoCancel = true;

        public UndoBarBuilder(Context context) {
            this.context = context;
        }

        public final UndoBarBuilder setUndoAction(PendingIntent intent, boolean autoCancel) {
            this.undoIntent = intent;
            this.autoCancel = autoCancel;
            return this;
        }

        /**
         * Show the undo notification.
         */
        @SuppressWarnings("deprecation")
        public final void show() {
            PlatformCompat compat = PlatformCompat.getInstance();
            // Icons and divider pick light or dark variants by whether the device has a navigation
            // bar.
            boolean hasNavBar = compat.hasNavigationBar();
            if (smallIcon == 0)
                smallIcon = hasNavBar ?
                        R.drawable.ic_undobar_undo_light :
                        R.drawable.ic_undobar_undo_dark;
            if (undoIcon == 0)
                undoIcon = hasNavBar ?
                        R.drawable.ic_undobar_undo_light :
                        R.drawable.ic_undobar_undo_dark;
            // E.g. a resource value of 3500 gives 7000 ms; a result of zero or less means no
            // removal alarm is set.
            if (durationMs == 0)
                durationMs = context.getResources().getInteger(R.integer.undobar_duration) * 2;

            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_undobar);
            // Without an undo intent the button gets no click action. The broadcast carries the
            // caller's PendingIntent and id 20; its action differs from the removal one, so the
            // two pending intents do not replace each other.
            if (undoIntent != null) {
                Intent i = new Intent(context, UndoBarNotificationReceiver.class);
                i.setAction(UndoBarNotificationReceiver.ACTION_EXECUTE_UNDO_NOTIFICATION);
                i.putExtra(UndoBarNotificationReceiver.EXTRA_PENDING_UNDO_INTENT, undoIntent);
                i.putExtra(UndoBarNotificationReceiver.EXTRA_NOTIFICATION_ID, 20);
                views.setOnClickPendingIntent(
                        R.id.undobar_button,
                        PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
                );
            }
            views.setImageViewResource(R.id.undobar_image, undoIcon);
            int dividerDrawable = hasNavBar
                    ? android.R.drawable.divider_horizontal_bright
                    : android.R.drawable.divider_horizontal_dark;
            views.setImageViewResource(R.id.undobar_divider, dividerDrawable);

            NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context);
            builder.setSmallIcon(smallIcon);
            if (message != null) {
                views.setTextViewText(R.id.undobar_textview, message);
            }
            builder.setContent(views);
            // On these older versions a tap anywhere runs the caller's intent directly, without
            // going through the receiver's dismissal.
            if (!PlatformCompat.atLeastJellyBean) {
                // Add the pending intent if we have an outdated version of Android.
                builder.setContentIntent(undoIntent);
            }

            builder.setOnlyAlertOnce(true);
            builder.setAutoCancel(autoCancel);
            builder.setPriority(NotificationCompat.PRIORITY_LOW);

            // Fixed notification ID of the undo bar.
            final int id = 20;
            NotificationPoster.getInstance(context)
                    .post(id, builder.build());
            // RTC uses wall-clock time and does not wake the device, so removal may arrive late
            // while it sleeps.
            if (durationMs > 0) {
                AlarmManager am = getAlarmManager(context);
                long triggerAt = System.currentTimeMillis() + durationMs;
                am.set(
                        AlarmManager.RTC,
                        triggerAt,
                        getRemovePendingIntent(context, id)
                );
            }
        }

    }

    public static final class UndoBarNotificationReceiver extends BroadcastReceiver {
        private static final String ACTION_EXECUTE_UNDO_NOTIFICATION = "com.valnelin.notification.ACTION_EXECUTE_UNDO_NOTIFICATION";
        private static final String ACTION_REMOVE_UNDO_NOTIFICATION = "com.valnelin.notification.ACTION_REMOVE_UNDO_NOTIFICATION";
        private static final String EXTRA_PENDING_UNDO_INTENT = "com.valnelin.notification.EXTRA_PENDING_UNDO_INTENT";
        private static final String EXTRA_NOTIFICATION_ID = "com.valnelin.notification.EXTRA_NOTIFICATION_ID";

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_EXECUTE_UNDO_NOTIFICATION.equals(action)) {
                // Dismiss the undo bar immediately.
                int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
                if (notificationId > 0) {
                    UndoBarNotification.dismissUndo(context, notificationId);
                }
                // The bar is removed before the caller's undo runs; an undo PendingIntent that was
                // already cancelled is ignored.
                PendingIntent ci = intent.getParcelableExtra(EXTRA_PENDING_UNDO_INTENT);
                if (ci != null) {
                    try {
                        ci.send();
                    } catch (PendingIntent.CanceledException ignored) {
                    }
                }
            } else if (ACTION_REMOVE_UNDO_NOTIFICATION.equals(action)) {
                int id = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
                if (id > 0) {
                    // Remove the notification and cancel its pending alarm.
                    UndoBarNotification.dismissUndo(context, id);
                }
            }
        }

    }
}
