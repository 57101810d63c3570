/*
 * Drives a progress notification for a foreground service: start posts it and makes the service
 * foreground, update turns progress into a smoothed speed and a time-left text, and a background
 * timer reposts the current state every two seconds until stop. All visible state lives in one
 * Style chosen per instance around a single shared builder. The setters and update only change
 * that builder, so nothing reaches the screen until start or a refresh posts it. Call start or
 * reset before update, because reset creates the tracker that update reads.
 */
package com.valnelin.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.widget.RemoteViews;

import com.valnelin.R;
import com.valnelin.app.DialogActivity;
import com.valnelin.notification.NotificationBuilders.TitledNotificationBuilder;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.SpeedTracker;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Provide a base interface for progress notifications, namely:
 * <ol>
 *     <li>
 *         Show a notification with a progress bar during long-running operations;
 *     </li>
 *     <li>
 *         Show the time left until the end of the operation;
 *     </li>
 *     <li>
 *         Provide functions to reset or abort the operation;
 *     </li>
 * </ol>
 */
public final class ProgressNotification {

    /**
     * When false, update leaves the content text alone and only moves the bar.
     */
    public boolean showTimeLeft = true;
    public final Context context;
    public final Style style;
    private SpeedTracker progressEstimator;
    /**
     * Stored by start and reused by refresh and stop, so all three act on the foreground
     * notification's id.
     */
    private int notificationId;
    /**
     * Set back to null by stop because a cancelled Timer cannot schedule again; the next start
     * then creates a new one.
     */
    private Timer timer;
    /**
     * Upper bound for update's progress and the bar's maximum; set it before start, since reset
     * passes it to the style.
     */
    public int maxProgress;
    private NotificationPoster notifier;

    public ProgressNotification(Context context) {
        this.context = context;
        // Ice Cream Sandwich and later use the builder's own progress bar; older platforms get a
        // custom RemoteViews layout.
        if (PlatformCompat.atLeastIceCreamSandwich) {
            style = new PlainStyle(context);
        } else {
            style = new CustomViewStyle(context);
        }
    }

    private NotificationPoster getNotifier() {
        if (notifier == null) {
            notifier = NotificationPoster.getInstance(context);
        }
        return notifier;
    }

    private Timer getTimer() {
        if (timer == null) {
            timer = new Timer();
        }
        return timer;
    }

    public final ProgressNotification setTitle(String title) {
        style.setTitle(title);
        return this;
    }

    public final ProgressNotification setInfo(String info) {
        style.setInfo(info);
        return this;
    }

    public final ProgressNotification setIcon(int iconResId) {
        style.setIcon(iconResId);
        return this;
    }

    /**
     * Wraps a broadcast of the given action (request code 0, FLAG_UPDATE_CURRENT), adds it as an
     * action button on Jelly Bean and later, and on every platform replaces the tap intent with
     * one that opens DialogActivity carrying that broadcast.
     */
    public final ProgressNotification setAbortAction(String actionIntent) {
        final Intent i = new Intent(actionIntent);
        final PendingIntent piActionIntent = PendingIntent.getBroadcast(
                context, 0, new Intent(i), PendingIntent.FLAG_UPDATE_CURRENT);
        TitledNotificationBuilder builder = style.getBuilder();
        if (PlatformCompat.atLeastJellyBean) {
            builder.addAction(
                    android.R.drawable.ic_menu_close_clear_cancel,
                    context.getString(R.string.action_abort),
                    piActionIntent
            );
        }
        // Also route a tap on the notification through DialogActivity.
        Intent ra2i = DialogActivity.createIntent(context, piActionIntent);
        PendingIntent piRa2Intent = PendingIntent.getActivity(context, 0, ra2i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(piRa2Intent);
        return this;
    }

    /**
     * The id is stored before the first build, startForeground shows the notification at once, and
     * the timer reposts it every 2000 ms starting 2000 ms later, on the timer's own thread.
     */
    public final void start(int notificationId, Service service) {
        reset();
        this.notificationId = notificationId;
        Notification notification = buildNotification();
        service.startForeground(notificationId, notification);
        getTimer().schedule(new TimerTask() {
            @Override
            public void run() {
                refresh();
            }
        }, 2000, 2000);
    }

    /**
     * Shows an indeterminate bar and starts a fresh tracker, dropping earlier speed history.
     */
    public final void reset() {
        style.setProgress(maxProgress, 0, true);
        progressEstimator = new SpeedTracker();
    }

    public final void update(int progress) {
        SpeedTracker tracker = progressEstimator;
        long current = progress;
        long max = maxProgress;
        long now = System.currentTimeMillis();
        // Speed is in progress units per millisecond; if no time has passed since the last call,
        // speed and remaining time keep their old values.
        long elapsed = now - tracker.lastTime;
        if (elapsed > 0L) {
            float speed = (float) (current - tracker.lastBytes) / elapsed;
            // The first nonzero sample is taken as is; later samples weigh 0.5%, e.g. stored 2.0
            // and new 4.0 give 0.005*4.0 + 0.995*2.0 = 2.01.
            if (tracker.speed != 0.0F) {
                // Smooth the speed with an exponential moving average.
                tracker.speed = speed * 0.005F + 0.995F * tracker.speed;
            } else {
                tracker.speed = speed;
            }
            // Remaining milliseconds, truncated: max 1000, current 400 and speed 2.01 give 600 /
            // 2.01 ≈ 298.5, stored as 298.
            tracker.remainingTime = (long) ((max - current) / tracker.speed);
        }
        tracker.fraction = (float) current / max;
        tracker.lastTime = now;
        tracker.lastBytes = current;
        if (showTimeLeft) {
            long remaining = progressEstimator.remainingTime;
            Resources resources = context.getResources();
            String text;
            // Thresholds are one day, one hour and one minute in ms; past a day the estimate reads
            // as unknown. Units truncate, so 5,400,000 ms shows 1 hour and 90,000 ms shows 1
            // minute.
            if (remaining > 86400000L) {
                text = resources.getString(R.string.time_left_unknown);
            } else if (remaining > 3600000L) {
                int hours = (int) (remaining / 3600000L);
                text = resources.getQuantityString(R.plurals.time_left_hour, hours, Integer.valueOf(hours));
            } else if (remaining > 60000L) {
                int minutes = (int) (remaining / 60000L);
                text = resources.getQuantityString(R.plurals.time_left_minute, minutes, Integer.valueOf(minutes));
            } else {
                int seconds = (int) (remaining / 1000L);
                text = resources.getQuantityString(R.plurals.time_left_second, seconds, Integer.valueOf(seconds));
            }
            style.setText(text);
        }
        style.setProgress(maxProgress, progress, false);
    }

    /**
     * The timer is cancelled first so no further refresh is scheduled; the explicit cancel then
     * also clears the id from the notification manager.
     */
    public final void stop(Service service) {
        getTimer().cancel();
        timer = null;
        service.stopForeground(true);
        getNotifier().cancel(notificationId);
    }

    public final void refresh() {
        getNotifier().post(notificationId, buildNotification());
    }

    private android.app.Notification buildNotification() {
        return style.build();
    }

    /**
     * Hides whether progress is drawn by the builder or by a custom layout; getBuilder exposes the
     * shared builder so setAbortAction can add actions and intents.
     */
    public interface Style {

        public void setTitle(String title);

        public void setText(String text);

        public void setInfo(String text);

        public void setIcon(int resId);

        public void setProgress(int max, int position, boolean indeterminate);

        public Notification build();

        public TitledNotificationBuilder getBuilder();
    }

    abstract static class BaseStyle implements Style {
        final TitledNotificationBuilder builder;

        /**
         * Ongoing and not auto-cancelled keeps the notification in place during the work;
         * alert-once keeps the two-second reposts silent. The timestamp is fixed when the style is
         * created.
         */
        BaseStyle(Context context) {
            builder = new TitledNotificationBuilder(context);
            builder.setWhen(System.currentTimeMillis());
            builder.setOngoing(true);
            builder.setAutoCancel(false);
            builder.setOnlyAlertOnce(true);
            builder.setCategory("progress");
        }

        @Override
        public void setText(String text) {
            builder.setContentText(text);
        }

        @Override
        public void setInfo(String text) {
            builder.setContentInfo(text);
        }

        @Override
        public final void setIcon(int resId) {
            builder.setSmallIcon(resId);
        }

        @Override
        public final Notification build() {
            return builder.build();
        }

        @Override
        public final TitledNotificationBuilder getBuilder() {
            return builder;
        }
    }

    /**
     * setContent replaces the standard layout, so title, text, info and progress are written into
     * the RemoteViews, while icon and build still go through the builder.
     */
    static final class CustomViewStyle extends BaseStyle {
        private final RemoteViews remoteViews;

        CustomViewStyle(Context context) {
            super(context);
            this.remoteViews = new RemoteViews(
                    context.getPackageName(),
                    R.layout.notification_progress
            );
            builder.setContent(remoteViews);
        }

        @Override
        public final void setTitle(String title) {
            remoteViews.setTextViewText(R.id.notification_title, title);
            builder.setTicker(title);
        }

        @Override
        public final void setText(String text) {
            remoteViews.setTextViewText(R.id.notification_text, text);
        }

        @Override
        public final void setInfo(String text) {
            remoteViews.setTextViewText(R.id.notification_info, text);
        }

        @Override
        public final void setProgress(int max, int progress, boolean indeterminate) {
            remoteViews.setProgressBar(R.id.notification_progress, max, progress, indeterminate);
        }
    }

    static final class PlainStyle extends BaseStyle {

        PlainStyle(Context context) {
            super(context);
        }

        @Override
        public final void setTitle(String title) {
            builder.setContentTitle(title);
            builder.setTicker(title);
        }

        @Override
        public final void setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
        }
    }

}
