/*
 * Checks the two ways an undo bar leaves the screen, each starting from a bar that the @Before
 * method shows under notification id 20. Pressing its undo action removes the bar and forwards the
 * app's own undo PendingIntent. Firing the alarm scheduled when the bar was shown removes it once
 * its time is up.
 */
package com.valnelin.notification;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UndoBarNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Before
    public void showUndoBar() {
        final UndoBarNotification.UndoBarBuilder builder = new UndoBarNotification.UndoBarBuilder(context);
        builder.message = "1 conversation deleted";
        builder.setUndoAction(PendingIntent.getBroadcast(context, 0, new Intent("test.UNDO"), PendingIntent.FLAG_IMMUTABLE), true).show();
        assertNotNull(shadowOf(manager).getNotification(20));
    }

    @Test
    public void undoButtonDismissesTheBarAndSendsTheUndo() throws Exception {
        final Intent undo = new Intent(context, UndoBarNotification.UndoBarNotificationReceiver.class)
                .setAction("com.valnelin.notification.ACTION_EXECUTE_UNDO_NOTIFICATION");
        // FLAG_NO_CREATE returns the PendingIntent the bar already registered for this receiver
        // and action, not a new one; had the bar registered none, getBroadcast would return null
        // and send would throw.
        PendingIntent.getBroadcast(context, 0, undo, PendingIntent.FLAG_NO_CREATE).send();
        // send only queues the broadcast, and idling the main looper delivers it before the
        // assertions run.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(manager).getNotification(20));
        assertTrue(shadowOf(context).getBroadcastIntents().stream().anyMatch(i -> "test.UNDO".equals(i.getAction())));
    }

    @Test
    public void alarmRemovesTheBarAfterItsDuration() throws Exception {
        final AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // The next scheduled alarm is taken as the bar's timeout, and its operation is fired at
        // once instead of waiting out the duration.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(manager).getNotification(20));
    }
}
