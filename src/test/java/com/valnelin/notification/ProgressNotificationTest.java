/*
 * Runs a ProgressNotification through one foreground cycle inside a Robolectric-built service.
 * start makes it the service's foreground notification under the given id. update followed by
 * refresh reposts it under that same id with the new progress and a remaining-time text. stop
 * removes it from the notification manager. The service's and the manager's shadows show what the
 * system would display.
 */
package com.valnelin.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProgressNotificationTest {
    /**
     * A bare service gives the notification a real Service to start and stop foreground on, and
     * binding returns null.
     */
    public static class WorkService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    @Test
    public void progressIsPostedInTheForegroundUntilStopped() {
        final Service service = Robolectric.setupService(WorkService.class);
        final NotificationManager manager = service.getSystemService(NotificationManager.class);
        final ProgressNotification progress = new ProgressNotification(service).setTitle("fonts.zip").setIcon(android.R.drawable.stat_sys_download);
        progress.maxProgress = 100;
        progress.start(16576, service);
        assertEquals(16576, shadowOf(service).getLastForegroundNotificationId());

        progress.update(50);
        progress.refresh();
        final Notification posted = shadowOf(manager).getNotification(16576);
        assertEquals(50, posted.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("0 seconds left", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        progress.stop(service);
        assertNull(shadowOf(manager).getNotification(16576));
    }
}
