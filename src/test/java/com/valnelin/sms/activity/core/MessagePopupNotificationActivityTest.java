/*
 * Tests the popup shown when an SMS arrives: reading it aloud, surviving recreation, replying,
 * deleting with and without trash, undoing a delete and closing. popupAfter turns the popup
 * preference on, broadcasts TestHost.smsDeliver for the address and waits for
 * ReceivedMessageSMSService to start an activity. It then checks that activity is the popup and
 * builds it from that intent. Tests act on the popup's views and its pager, messages and replyText
 * fields, then check stored messages with TestHost.count.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.valnelin.notification.UndoBarNotification;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.service.MessagesDeletedUndoService;
import com.valnelin.sms.service.ReceivedMessageSMSService;
import com.valnelin.sms.service.SendMessageSMSService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class MessagePopupNotificationActivityTest {

    /**
     * Annotated both Before and After, so the process is reset on entry to and on exit from every
     * test.
     */
    @Before
    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /** The popup the received-message service opens for an SMS from address, once it shows it. */
    static MessagePopupNotificationActivity popupAfter(String address, String body) throws Exception {
        TestHost.setPreference("globalPopupEnabled", true);
        TestHost.app().sendBroadcast(TestHost.smsDeliver(address, body));
        // peekNextStartedActivity looks without removing, so the intent is still queued for
        // getNextStartedActivity to take below.
        TestHost.await(() -> shadowOf(TestHost.app()).peekNextStartedActivity() != null, ReceivedMessageSMSService.class);
        final Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(MessagePopupNotificationActivity.class.getName(), intent.getComponent().getClassName());
        final MessagePopupNotificationActivity popup = Robolectric.buildActivity(MessagePopupNotificationActivity.class, intent).setup().get();
        // Pages reach the pager after setup, so the popup is returned only once it has at least
        // one.
        TestHost.await(() -> popup.pager.getChildCount() > 0);
        return popup;
    }

    @Test
    public void incomingSmsShowsInThePopupAndIsSpoken() throws Exception {
        final MessagePopupNotificationActivity popup = popupAfter("+15550000001", "Dinner at eight?");
        final View page = popup.pager.getChildAt(0);
        assertEquals("Dinner at eight?", ((TextView) page.findViewById(R.id.notificationText)).getText().toString());
        assertEquals("+15550000001", ((TextView) page.findViewById(R.id.name)).getText().toString());

        // The speak button must start a service whose EXTRA_SPEAK_TEXT carries the message text.
        page.findViewById(R.id.speak).performClick();
        final Intent speak = shadowOf(TestHost.app()).getNextStartedService();
        assertEquals("Dinner at eight?", speak.getStringExtra("com.valnelin.sms.EXTRA_SPEAK_TEXT"));
    }

    @Test
    public void aTurnedPopupStillShowsItsMessage() throws Exception {
        final MessagePopupNotificationActivity popup = popupAfter("+15550000006", "Still there?");
        final Bundle state = new Bundle();
        // Saving state and building a second popup from the same intent with that Bundle acts like
        // a recreation; the new popup must stay open and show the same message.
        popup.onSaveInstanceState(state);
        final MessagePopupNotificationActivity turned = Robolectric.buildActivity(MessagePopupNotificationActivity.class, popup.getIntent()).setup(state).get();
        TestHost.await(() -> turned.pager.getChildCount() > 0);
        assertFalse(turned.isFinishing());
        assertEquals("Still there?", ((TextView) turned.pager.getChildAt(0).findViewById(R.id.notificationText)).getText().toString());
    }

    @Test
    public void replySendsMarksReadAndCloses() throws Exception {
        TestHost.installSmsService();
        // With closePopupWhenSending on, the popup must finish once the reply goes out, which the
        // wait below requires along with the send.
        TestHost.setPreference("closePopupWhenSending", true);
        final MessagePopupNotificationActivity popup = popupAfter("+15550000002", "Are you coming?");
        popup.findViewById(R.id.reply).performClick();
        popup.replyText.setText("On my way");
        popup.findViewById(R.id.send).performClick();

        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        TestHost.await(() -> smsManager.getLastSentMultipartTextMessageParams() != null && popup.isFinishing(),
                SendMessageSMSService.class);
        assertEquals("+15550000002", smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
        // After the reply, the received message must no longer be stored as unread.
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Are you coming?' AND read=0"));
    }

    @Test
    public void deleteShowsTheNextMessageAndUndoBringsItBack() throws Exception {
        // Two earlier messages from the same address join the incoming one, so after a delete the
        // pager still has a message to show.
        TestHost.saveSms("+15550000003", "Call me", 1000, 1, false);
        TestHost.saveSms("+15550000003", "Or text me", 2000, 1, false);
        final MessagePopupNotificationActivity popup = popupAfter("+15550000003", "Never mind");
        popup.findViewById(R.id.delete).performClick();
        // The wait needs both a row for Call me in folder -1 and a notification with id 20, so the
        // undo below has something to act on.
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Call me' AND folder=-1") == 1
                && TestHost.notifications().getNotification(20) != null);
        // The current page must hold Or text me, read from messages at the pager's current index.
        assertEquals("Or text me", popup.messages.get(popup.pager.getCurrentItem()).body);

        // FLAG_NO_CREATE makes getBroadcast return only a PendingIntent that already exists for
        // this receiver and action, and null otherwise, so send fires the existing one.
        PendingIntent.getBroadcast(TestHost.app(), 0, new Intent(TestHost.app(), UndoBarNotification.UndoBarNotificationReceiver.class)
                .setAction("com.valnelin.notification.ACTION_EXECUTE_UNDO_NOTIFICATION"), PendingIntent.FLAG_NO_CREATE).send();
        // Undo runs through MessagesDeletedUndoService and must bring Call me back to folder 0.
        TestHost.await(() -> TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Call me' AND folder=0") == 1,
                MessagesDeletedUndoService.class);
    }

    @Test
    public void closeMarksAllReadAndFinishes() throws Exception {
        final MessagePopupNotificationActivity popup = popupAfter("+15550000004", "Ping");
        // Closing must finish the popup and leave the message stored as read.
        popup.findViewById(R.id.close).performClick();
        TestHost.await(() -> popup.isFinishing());
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Ping' AND read=0"));
    }

    @Test
    public void withoutTrashDeleteAsksFirstAndRemovesForGood() throws Exception {
        // With trash off, delete must ask first: before the positive button the message is still
        // stored, and after it the row is gone and the popup finishes.
        TestHost.setPreference("trashEnabled", false);
        final MessagePopupNotificationActivity popup = popupAfter("+15550000005", "Spam");
        popup.findViewById(R.id.delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Spam'"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.await(() -> popup.isFinishing());
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Spam'"));
    }
}
