/*
 * Tests WaitForResendMessageService with one failed message in the store. Started, the service
 * shows foreground notification 0x0e with Abort and Retry actions. It resends the message as a
 * multipart SMS when the phone reports in-service or Retry is pressed, and it stops itself
 * afterwards. Abort stops it without a resend. The helper waiting() starts a service and blocks
 * until its notification is up, press() fires an action and awaitSentAgain() checks the resend, so
 * each test is a short sequence of these.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.SmsManager;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.SmsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class WaitForResendMessageServiceTest {

    /**
     * Saved with type 5 before each test; its rowId is used to check that Abort leaves the row
     * unchanged.
     */
    private SmsItem failed;

    @Before
    public void newProcess() {
        TestHost.newProcess();
        TestHost.installSmsService();
        failed = TestHost.saveSms("+15550000061", "Did not leave", System.currentTimeMillis(), 5, false);
    }

    /** The service as started, once it shows the failed messages' notification. */
    private static WaitForResendMessageService waiting() throws Exception {
        final WaitForResendMessageService service = Robolectric.buildService(WaitForResendMessageService.class,
                new Intent(TestHost.app(), WaitForResendMessageService.class)).create().startCommand(0, 1).get();
        // Waits until the service is in the foreground with id 0x0e, which shows it found the
        // failed message, before any test acts on it.
        TestHost.await(() -> shadowOf(service).getLastForegroundNotificationId() == 0x0e);
        return service;
    }

    private static void press(WaitForResendMessageService service, String button) throws Exception {
        // Finds the action whose title equals the button text and sends its PendingIntent. If no
        // action matches, it throws an AssertionError naming the button, so a renamed action fails
        // visibly.
        for (Notification.Action action : shadowOf(service).getLastForegroundNotification().actions) {
            if (action.title.toString().equals(button)) {
                action.actionIntent.send();
                return;
            }
        }
        throw new AssertionError(button);
    }

    private static void awaitSentAgain(WaitForResendMessageService service) throws Exception {
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // Waits for both the multipart send and the service's stopSelf, so a resend that leaves
        // the service running still fails.
        TestHost.await(() -> smsManager.getLastSentMultipartTextMessageParams() != null && shadowOf(service).isStoppedBySelf(),
                SendMessageSMSService.class);
        assertEquals("+15550000061", smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress());
    }

    @Test
    public void failedMessagesGoOutAgainWhenThePhoneServiceReturns() throws Exception {
        final WaitForResendMessageService service = waiting();
        final ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        // Feeding an in-service state through the shadow of the service's own telephony manager is
        // what starts the resend.
        shadowOf(service.telephony).setServiceState(inService);
        awaitSentAgain(service);
    }

    @Test
    public void abortGivesUpAndRetrySendsNow() throws Exception {
        final WaitForResendMessageService aborted = waiting();
        press(aborted, "Abort");
        TestHost.await(shadowOf(aborted)::isStoppedBySelf);
        assertTrue(shadowOf(aborted).isForegroundStopped());
        // The row keeps type 5, so Abort neither resends the message nor changes it.
        assertEquals(5, TestHost.count("SELECT type FROM Message WHERE _id=?", failed.rowId));

        // A new service instance still finds the message, because the abort left it pending.
        final WaitForResendMessageService retried = waiting();
        press(retried, "Retry");
        awaitSentAgain(retried);
    }
}
