/*
 * Extends the support library's notification helper with a builder subclass whose one added method
 * sets title, text and tap intent in a single chained call.
 */
package com.valnelin.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

public final class NotificationBuilders extends NotificationCompat {

    public static final class TitledNotificationBuilder extends Builder {

        public TitledNotificationBuilder(Context context) {
            super(context);
        }

        /**
         * Returns this builder so further setters can chain.
         */
        public final TitledNotificationBuilder setTitleTextIntent(
                CharSequence title, CharSequence text, PendingIntent intent) {
            setContentTitle(title);
            setContentText(text);
            setContentIntent(intent);
            return this;
        }

    }

}
