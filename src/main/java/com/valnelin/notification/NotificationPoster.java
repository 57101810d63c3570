/*
 * Wraps the support library's notification manager to post and cancel notifications by integer id;
 * each getInstance call builds a new poster bound to the given context.
 */
package com.valnelin.notification;

import android.app.Notification;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

public final class NotificationPoster {

    private final NotificationManagerCompat manager;

    public static NotificationPoster getInstance(Context context) {
        return new NotificationPoster(context);
    }

    private NotificationPoster(Context context) {
        manager = NotificationManagerCompat.from(context);
    }

    /**
     * Posting again under an id already shown replaces that notification.
     */
    public final void post(int id, Notification notification) {
        manager.notify(id, notification);
    }

    public final void cancel(int id) {
        manager.cancel(id);
    }

}
