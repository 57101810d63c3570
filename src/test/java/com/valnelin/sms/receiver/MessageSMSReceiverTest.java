/*
 * Checks that incoming SMS broadcasts are stored per sender and that only senders not marked
 * blocked raise the new-message notification. The test drives the receiver with a delivered-SMS
 * broadcast, then reads the results from the app's database and from the notification manager,
 * where id 10 holds the new-message notification.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.service.ReceivedMessageSMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageSMSReceiverTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    /**
     * Asserts that every stored message from the address shares one conversation id, then returns
     * that id. Here count reads the single selected value, so it yields the id itself rather than
     * a row count.
     */
    private static long threadOf(String address) {
        assertEquals(1, TestHost.count("SELECT COUNT(DISTINCT conversationId) FROM Message WHERE address=?", address));
        return TestHost.count("SELECT conversationId FROM Message WHERE address=?", address);
    }

    @Test
    public void storesEachSenderInItsThreadAndNotifiesTheUnblocked() throws Exception {
        final Contact blocked = ContactLookup.getInstance().lookupByNumber("+15550000002");
        // Saving the contact as blocked before any message arrives is what makes the first
        // delivery silent.
        blocked.blocked = true;
        TestHost.store().saveContact(blocked);

        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000002", "Buy now"));
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Buy now'") == 1,
                ReceivedMessageSMSService.class);
        // The message was stored, as awaited above, yet no notification was posted for the blocked
        // sender.
        assertNull(TestHost.notifications().getNotification(10));

        TestHost.app().sendBroadcast(TestHost.smsDeliver("+15550000001", "See you at six"));
        TestHost.await(() -> TestHost.notifications().getNotification(10) != null, ReceivedMessageSMSService.class);
        assertNotEquals(threadOf("+15550000001"), threadOf("+15550000002"));
        final Notification notification = TestHost.notifications().getNotification(10);
        assertEquals("See you at six", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, notification.number);
    }
}
