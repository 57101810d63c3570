/*
 * Sends a delivered-status broadcast to MessageSMSStatusReceiver for an outgoing SMS. It checks
 * the Message row's delivered column and notification 13, once with notifyOnDelivered off and once
 * with it on. reportDelivered returns only after the row is marked and the number of running tasks
 * is back to its earlier value, so notification work is done before the notification is checked.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Notification;
import android.content.Intent;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.thread.AsyncExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class DeliveryReportReceiverTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    private static void reportDelivered(SmsItem sms) throws Exception {
        // Taken before the broadcast, so the wait can tell when the tasks it started have all
        // finished.
        final int running = TestHost.tasksRunning();
        TestHost.app().sendBroadcast(new Intent(TestHost.app(), MessageSMSStatusReceiver.class)
                .setAction("com.valnelin.sms.ACTION_NOTIFY_MESSAGE_SMS_DELIVERED")
                .putExtra("com.valnelin.sms.EXTRA_MESSAGE_BUNDLE", sms.toBundle()));
        // count returns the delivered column's value for this row, and 1 means marked.
        TestHost.await(() -> TestHost.count("SELECT delivered FROM Message WHERE _id=?", sms.rowId) == 1
                && TestHost.tasksRunning() == running, AsyncExecutorService.class);
    }

    @Test
    public void marksDeliveredAndNotifiesOnlyWhenSet() throws Exception {
        final SmsItem sms = MessageRepository.saveSms("+15550000008", "Arrived?");
        TestHost.setPreference("notifyOnDelivered", false);
        reportDelivered(sms);
        assertNull(TestHost.notifications().getNotification(13));

        TestHost.setPreference("notifyOnDelivered", true);
        reportDelivered(sms);
        // The expected text is built from the contact title that ContactLookup gives for the
        // number.
        final String contact = ContactLookup.getInstance().lookupByNumber("+15550000008").title;
        assertEquals(TestHost.app().getString(R.string.notify_delivered_message, contact),
                TestHost.notifications().getNotification(13).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
