/*
 * Runs the incoming MMS path end to end. A WAP push carrying an m-notification.ind is broadcast,
 * and ReceivedMessageMMSService records it as a pending MMSContent row with a notification. With
 * auto-download on, DownloadMMSMessageService asks SmsManager to fetch it. The test then plays the
 * carrier by writing an m-retrieve.conf into the download's content uri and sending the
 * download-finished intent, after which the pending row is gone and a Message row with its parts
 * exists.
 */
package com.valnelin.sms.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.NotificationInd;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.RetrieveConf;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.service.DownloadMMSMessageService;
import com.valnelin.sms.service.ReceivedMessageMMSService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class MessageMMSReceiverTest {

    private static final String FROM = "+15550000007";
    /**
     * The download is shadowed, so this location is only carried through the PDU and compared,
     * never fetched.
     */
    private static final String LOCATION = "http://mmsc.example/m/1";

    @Before
    public void newProcess() {
        TestHost.newProcess();
        // Clears any earlier download request, so a leftover one cannot satisfy the wait in the
        // auto-download test.
        shadowOf(SmsManager.getDefault()).clearLastDownloadedMultimediaMessageParams();
    }

    /** The WAP push the phone delivers for an m-notification.ind. */
    private static Intent wapPush() throws Exception {
        // Builds the notification by hand with the composer's append helpers and returns the bytes
        // collected in mMessage.
        final byte[] pdu = new PduComposer(TestHost.app(), new NotificationInd()) {
            byte[] notificationInd() {
                appendOctet(PduHeaders.MESSAGE_TYPE);
                appendOctet(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
                appendOctet(PduHeaders.TRANSACTION_ID);
                appendTextString("T1");
                appendOctet(PduHeaders.MMS_VERSION);
                appendShortInteger(PduHeaders.CURRENT_MMS_VERSION);
                appendOctet(PduHeaders.FROM);
                // The value length counts the present token, the address text and its terminating
                // zero octet: 12 + 2 = 14 for this number.
                appendValueLength(FROM.length() + 2);
                appendOctet(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
                appendTextString(FROM);
                appendOctet(PduHeaders.MESSAGE_CLASS);
                appendOctet(PduHeaders.MESSAGE_CLASS_PERSONAL);
                appendOctet(PduHeaders.MESSAGE_SIZE);
                appendLongInteger(2048);
                appendOctet(PduHeaders.EXPIRY);
                // The token takes one octet, and 3600 as a long integer takes one length octet
                // plus two data octets, making 4.
                appendValueLength(4);
                appendOctet(PduHeaders.VALUE_RELATIVE_TOKEN);
                appendLongInteger(3600);
                appendOctet(PduHeaders.CONTENT_LOCATION);
                appendTextString(LOCATION);
                return mMessage.toByteArray();
            }
        }.notificationInd();
        // Without its MIME type: Robolectric files the manifest's receivers under their actions only.
        return new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").putExtra("data", pdu);
    }

    private static PduPart part(String contentType, byte[] data) {
        final PduPart part = new PduPart();
        part.setContentType(contentType.getBytes());
        part.setCharset(CharacterSets.UTF_8);
        // The content location is derived from the type, such as "text.plain", so each part gets a
        // distinct name.
        part.setContentLocation((contentType.replace('/', '.')).getBytes());
        part.setData(data);
        return part;
    }

    /** The m-retrieve.conf the MMSC answers with: a text and an image. */
    private static byte[] retrieveConf(String text, Bitmap image) throws Exception {
        final RetrieveConf conf = new RetrieveConf();
        conf.setTransactionId("T1".getBytes());
        conf.setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        // PDU dates are in seconds, hence the division by 1000.
        conf.setDate(System.currentTimeMillis() / 1000);
        conf.setFrom(new EncodedStringValue(FROM));
        conf.addTo(new EncodedStringValue("+15550000009"));
        conf.setContentType("application/vnd.wap.multipart.mixed".getBytes());
        final PduBody body = new PduBody();
        body.addPart(part("text/plain", text.getBytes("UTF-8")));
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        body.addPart(part("image/jpeg", jpeg.toByteArray()));
        conf.setBody(body);
        return new PduComposer(TestHost.app(), conf).make();
    }

    @Test
    public void aWapPushLeavesAPendingMmsAndItsNotification() throws Exception {
        TestHost.app().sendBroadcast(wapPush());
        TestHost.await(() -> TestHost.notifications().getNotification(12) != null, ReceivedMessageMMSService.class);
        // Exactly one pending row is expected, keyed by the sender and the content location.
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM MMSContent WHERE address=? AND contentLocation=?", FROM, LOCATION));
    }

    @Test
    public void aPushThePduParserCannotReadIsDropped() throws Exception {
        // Three bytes that the PDU parser cannot read must leave no MMSContent row and no
        // notification 12.
        TestHost.app().sendBroadcast(new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").putExtra("data", new byte[] {1, 2, 3}));
        TestHost.await(() -> true, ReceivedMessageMMSService.class);
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM MMSContent"));
        assertNull(TestHost.notifications().getNotification(12));
    }

    @Test
    public void withAutoDownloadTheMmsIsStoredWithItsTextAndImage() throws Exception {
        // With auto-download on, the push leads straight to a download request.
        TestHost.setPreference("mmsAutoDownload", true);
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        TestHost.app().sendBroadcast(wapPush());
        TestHost.await(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null,
                ReceivedMessageMMSService.class, DownloadMMSMessageService.class);

        final ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
        assertEquals(LOCATION, download.getLocationUrl());
        // Writing the composed PDU to the uri the app passed to downloadMultimediaMessage plays
        // the MMSC's answer.
        try (OutputStream out = TestHost.app().getContentResolver().openOutputStream(download.getContentUri())) {
            out.write(retrieveConf("Look at this", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        }
        // Sending RESULT_OK through the download's intent reports that the download succeeded.
        download.getDownloadedIntent().send(TestHost.app(), Activity.RESULT_OK, null);
        TestHost.await(() -> TestHost.notifications().getNotification(10) != null, DownloadMMSMessageService.class);

        // The pending row is removed once the full message is stored.
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM MMSContent"));
        // count reads the _id of the single stored incoming MMS from this sender.
        final long id = TestHost.count("SELECT _id FROM Message WHERE ct_t='mms' AND address=? AND type=1", FROM);
        final Attachment parts = TestHost.store().getMmsParts(id).get(0);
        assertEquals("Look at this", parts.text);
        assertNotNull(parts.path);
        // A width of 40 after the JPEG round trip shows the stored file is the image part.
        assertEquals(40, BitmapFactory.decodeFile(parts.path).getWidth());
    }
}
