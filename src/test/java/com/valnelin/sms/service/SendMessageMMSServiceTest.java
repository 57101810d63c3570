/*
 * Checks MMS sending. saveMms stores a message with its text and images,
 * SendMessageMMSService.send hands it to the SMS manager as an encoded PDU, and the sent report
 * decides whether the row ends as sent (type 2) or failed (type 5). With no APN saved, nothing is
 * sent and the row fails. An MMSC entered on the preferences screen is then used for the next
 * send.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.app.wifi.ApnManager;
import com.google.android.apn.ApnEntry;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.prefs.MessagePreferencesActivity;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MmsMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SendMessageMMSServiceTest {

    /**
     * Shadow of the default SmsManager, through which every send made by the service is observed.
     * Its last-sent parameters are cleared before each test, so sent() and the null check see only
     * this test's send.
     */
    private final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());

    @Before
    public void newProcess() {
        TestHost.newProcess();
        smsManager.clearLastSentMultimediaMessageParams();
    }

    /** An MMS as the compose screen saves and sends it. */
    private static MmsMessage send(String address, String text, int... imageWidths) {
        final Attachment[] images = new Attachment[imageWidths.length];
        for (int i = 0; i < images.length; i++) {
            images[i] = new Attachment();
            images[i].image = Bitmap.createBitmap(imageWidths[i], 20, Bitmap.Config.ARGB_8888);
        }
        final MmsMessage message = MessageRepository.saveMms(TestHost.app(), address, text, images);
        SendMessageMMSService.send(TestHost.app(), message);
        return message;
    }

    private static long type(MmsMessage message) {
        // count reads the single selected value, which here is the type column of the saved row.
        return TestHost.count("SELECT type FROM Message WHERE _id=?", message.rowId);
    }

    private ShadowSmsManager.SendMultimediaMessageParams sent() throws Exception {
        // Waits until the service has handed an MMS to the SMS manager, then returns those
        // parameters.
        TestHost.await(() -> smsManager.getLastSentMultimediaMessageParams() != null, SendMessageMMSService.class);
        return smsManager.getLastSentMultimediaMessageParams();
    }

    @Test
    public void anMmsWithTextAndTwoImagesGoesOutInOnePduAndEndsSent() throws Exception {
        final ApnEntry apn = new ApnEntry();
        apn.mmsc = "http://mmsc.example/mms";
        ApnManager.save(TestHost.app(), apn);
        final MmsMessage message = send("+15550000008", "Two photos", 40, 30);

        final ShadowSmsManager.SendMultimediaMessageParams sent = sent();
        final SendReq pdu;
        try (InputStream in = TestHost.app().getContentResolver().openInputStream(sent.getContentUri())) {
            // The bytes the service wrote behind the content URI are parsed back into a send
            // request.
            pdu = (SendReq) new PduParser(in.readAllBytes(), true).parse();
        }
        assertEquals("+15550000008", pdu.getTo()[0].getString());
        final PduBody body = pdu.getBody();
        // There are three parts: the text first, then one JPEG part for each image, in order.
        assertEquals(3, body.getPartsNum());
        assertArrayEquals("Two photos".getBytes(), body.getPart(0).getData());
        assertEquals("image/jpeg", new String(body.getPart(1).getContentType()));
        assertEquals("image/jpeg", new String(body.getPart(2).getContentType()));

        // RESULT_OK on the sent intent is what turns the row into type 2.
        sent.getSentIntent().send(TestHost.app(), Activity.RESULT_OK, null);
        TestHost.await(() -> type(message) == 2, SendMessageMMSService.class);
    }

    @Test
    public void withoutAnApnTheMmsFailsUnsentAndTheOneSetInTheSettingsIsUsedAndItsFailureMarked() throws Exception {
        final MmsMessage message = send("+15550000009", "Hello", 10);
        // With no APN, the row is marked failed and the SMS manager is never called, as the null
        // check below confirms.
        TestHost.await(() -> type(message) == 5, SendMessageMMSService.class);
        assertNull(smsManager.getLastSentMultimediaMessageParams());

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        final Intent intent = new Intent(TestHost.app(), MessagePreferencesActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MessagePreferencesActivity.PrefSendReceiveFragment.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        final PreferenceFragment section = (PreferenceFragment) Robolectric.buildActivity(MessagePreferencesActivity.class, intent)
                .setup().get().getFragmentManager().getFragments().get(0);
        // The customAPN preference opens a dialog; the MMSC typed into its apnCenter field is
        // stored when the positive button is pressed.
        section.findPreference("customAPN").performClick(section.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.apnCenter)).setText("http://mmsc.custom.example/");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        final MmsMessage next = send("+15550000009", "Hello again", 10);
        final ShadowSmsManager.SendMultimediaMessageParams sent = sent();
        // The custom MMSC becomes the location URL of the next send.
        assertEquals("http://mmsc.custom.example/", sent.getLocationUrl());
        // An MMS error code as the result marks the row failed.
        sent.getSentIntent().send(TestHost.app(), SmsManager.MMS_ERROR_UNSPECIFIED, null);
        TestHost.await(() -> type(next) == 5, SendMessageMMSService.class);
    }
}
