/*
 * Checks the notice posted once the number of sent messages reaches the configured limit. Each
 * step saves a sent SMS, starts the counting service and waits until no started service is left
 * pending; then the notification with id 15 is inspected.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FindNumberOfSentMessagesServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    private static void sendAndCount(String body) throws Exception {
        TestHost.saveSms("+15550000051", body, System.currentTimeMillis(), 2, false);
        TestHost.app().startService(new Intent(TestHost.app(), FindNumberOfSentMessagesService.class));
        TestHost.await(() -> shadowOf(TestHost.app()).peekNextStartedService() == null, FindNumberOfSentMessagesService.class);
    }

    @Test
    public void noticeWhenTheSentCountReachesTheLimit() throws Exception {
        // With a limit of 2, there is no notice after the first sent message, and after the second
        // the notice reports 2.
        AppPreferences.getInstance().getPreferences("Preferences").edit().putInt("notifySentNumberOfMessages", 2).commit();
        sendAndCount("One");
        assertNull(TestHost.notifications().getNotification(15));
        sendAndCount("Two");
        final Notification notice = TestHost.notifications().getNotification(15);
        assertEquals("Sent messages", notice.extras.getString(Notification.EXTRA_TITLE));
        // Only the start of the text is compared, since the rest follows "since ".
        assertTrue(notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("2 messages sent since "));
    }
}
