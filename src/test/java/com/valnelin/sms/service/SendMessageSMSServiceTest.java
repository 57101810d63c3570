/*
 * Checks three things: queued SMS are sent one after another, long text goes out as a single
 * multipart send, and sent reports set each row to sent (type 2) or failed (type 5). Both messages
 * are saved first and then queued with enqueueMessage. Because requestDeliveredReport is on, every
 * part also gets a delivery intent.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.telephony.SmsManager;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.SmsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendMessageSMSServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    private static ShadowSmsManager.TextMultipartParams sentTo(String address) throws Exception {
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // Waits until the latest multipart send is to address. Only the latest send is recorded,
        // so the first message can be seen only if the second is not sent before the first is
        // reported.
        TestHost.await(() -> smsManager.getLastSentMultipartTextMessageParams() != null
                && address.equals(smsManager.getLastSentMultipartTextMessageParams().getDestinationAddress()),
                SendMessageSMSService.class);
        return smsManager.getLastSentMultipartTextMessageParams();
    }

    private static long type(SmsItem sms) {
        return TestHost.count("SELECT type FROM Message WHERE _id=?", sms.rowId);
    }

    @Test
    public void sendsInTurnSplitsLongTextAndMarksSentOrFailed() throws Exception {
        TestHost.installSmsService();
        TestHost.setPreference("requestDeliveredReport", true);
        // With 7-bit parts of 153 characters, 400 characters split as 153 + 153 + 94, which is why
        // three parts are expected below.
        final String longText = new String(new char[400]).replace('\0', 'x');
        final SmsItem first = MessageRepository.saveSms("+15550000004", longText);
        final SmsItem second = MessageRepository.saveSms("+15550000005", "Short one");
        SendMessageSMSService.enqueueMessage(TestHost.app(), first, false);
        SendMessageSMSService.enqueueMessage(TestHost.app(), second, false);

        final ShadowSmsManager.TextMultipartParams firstSent = sentTo("+15550000004");
        assertEquals(3, firstSent.getParts().size());
        assertEquals(longText, String.join("", firstSent.getParts()));
        assertEquals(3, firstSent.getDeliveryIntents().size());
        for (int i = 0; i < 3; i++) {
            // Every part is reported as sent before the row is checked for type 2.
            firstSent.getSentIntents().get(i).send(TestHost.app(), Activity.RESULT_OK, null);
        }
        TestHost.await(() -> type(first) == 2, SendMessageSMSService.class);

        // A generic failure reported on the single part of the second message marks that message
        // failed.
        sentTo("+15550000005").getSentIntents().get(0).send(TestHost.app(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        TestHost.await(() -> type(second) == 5, SendMessageSMSService.class);
    }
}
