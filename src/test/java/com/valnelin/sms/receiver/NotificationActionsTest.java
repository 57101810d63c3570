/*
 * Exercises the two buttons on the new-message notification. Each message is delivered as an SMS
 * broadcast, its notification is awaited, and the matching action's PendingIntent is fired. The
 * store is then queried to see that the action took effect, and the notification must be cleared.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;

import android.app.Notification;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.service.ReceivedMessageSMSService;
import com.valnelin.thread.AsyncExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The new-message notification's buttons: mark read and delete.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NotificationActionsTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    /**
     * Delivers body from one fixed sender and returns the notification action whose title equals
     * action. If no button matches, it throws an AssertionError naming the title.
     */
    private static Notification.Action receive(String body, String action) throws Exception {
        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000003", body));
        TestHost.await(() -> TestHost.notifications().getNotification(10) != null, ReceivedMessageSMSService.class);
        for (Notification.Action button : TestHost.notifications().getNotification(10).actions) {
            if (button.title.toString().equals(action)) {
                return button;
            }
        }
        throw new AssertionError(action);
    }

    @Test
    public void markReadAndDeleteActOnTheStore() throws Exception {
        receive("First", "Mark read").actionIntent.send();
        // The cleared notification is the signal that the action's background work has finished.
        TestHost.await(() -> TestHost.notifications().getNotification(10) == null, AsyncExecutorService.class);
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='First' AND read=1 AND seen=1"));

        receive("Second", "Delete").actionIntent.send();
        TestHost.await(() -> TestHost.notifications().getNotification(10) == null, AsyncExecutorService.class);
        // The deleted message leaves no row outside folder -1, while the earlier message that was
        // marked read is left alone.
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Second' AND folder!=-1"));
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='First' AND folder!=-1"));
    }
}
