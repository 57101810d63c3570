/*
 * Drives the MMS compose screen under Robolectric: slides filled from a picked, cropped, shared or
 * photographed image, kept when the screen is recreated, and sent as one multimedia message. Each
 * test builds the activity from an intent, answers the activities it starts for a result, and
 * waits through TestHost.await until background image work shows up in compose.parts. The images
 * are real PNG files written into the app cache, so the screen has bytes to load and sizes to
 * compare. Every test begins and ends by ending the TestHost process, so no screen or stored
 * setting carries over.
 */
package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.widget.EditText;
import android.widget.TextView;

import com.app.wifi.ApnManager;
import com.google.android.apn.ApnEntry;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.service.SendMessageMMSService;
import com.valnelin.thread.AsyncExecutorService;

import app.common.SizeFormatter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class ComposeMMSActivityTest {

    /**
     * Runs before each test: a fresh process, then this app set as the default SMS package, so the
     * screen opens as the default app.
     */
    @Before
    public void beTheDefaultSmsApp() {
        TestHost.endProcess();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    /**
     * Writes a black PNG that is width pixels wide and 100 high, and returns its file URI; later
     * assertions read the width back to tell images apart, e.g. 300 for the picked image and 50
     * for the crop.
     */
    private static Uri image(String name, int width) throws Exception {
        final File file = new File(TestHost.app().getCacheDir(), name);
        ImageIO.write(new BufferedImage(width, 100, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** The activity the screen started for a result answers with the image. */
    private static void answer(ComposeMMSActivity compose, String action, Uri image) throws Exception {
        // getNextStartedActivityForResult consumes the request, so each call answers the next
        // activity the screen started; receiveResult routes the answer back with that request's
        // own code.
        final Intent request = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(compose).receiveResult(request, Activity.RESULT_OK, new Intent().setData(image));
    }

    @Test
    public void slidesTakeAPickedImageAndItsCropAndAreAddedAndDeleted() throws Exception {
        // Both permissions are granted before the activity is built, so setup already runs with
        // them held.
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        final ComposeMMSActivity compose = Robolectric.buildActivity(ComposeMMSActivity.class,
                new Intent(TestHost.app(), ComposeMMSActivity.class)).setup().get();
        // An intent with no data opens an empty screen that starts an image pick at once, which
        // answer fills with a 300-pixel image.
        answer(compose, Intent.ACTION_GET_CONTENT, image("picked.png", 300));
        // The image reaches the part on an AsyncExecutorService task, so the test waits for the
        // first part's file and keeps it for comparison.
        TestHost.await(() -> compose.parts.get(0).hasFile(), AsyncExecutorService.class);
        final File picked = compose.parts.get(0).file;

        shadowOf(compose).clickMenuItem(R.id.menu_crop);
        answer(compose, "com.android.camera.action.CROP", image("cropped.png", 50));
        // The crop's answer replaces the part's file: the wait ends once the file differs from the
        // picked one, then width 50 proves the cropped bitmap is used and the picked file is
        // deleted from disk.
        TestHost.await(() -> !picked.equals(compose.parts.get(0).file), AsyncExecutorService.class);
        assertEquals(50, compose.parts.get(0).getBitmap().getWidth());
        assertFalse(picked.exists());

        shadowOf(compose).clickMenuItem(R.id.menu_add);
        assertEquals(2, compose.parts.size());
        shadowOf(compose).clickMenuItem(R.id.menu_delete);
        // Delete asks in a dialog: the looper is idled so the dialog is shown before its button is
        // found, and again after the click so the removal applies.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, compose.parts.size());
        // The one remaining part still has its file, so the slide removed was the new empty one.
        assertTrue(compose.parts.get(0).hasFile());
    }

    @Test
    public void aTurnedScreenKeepsItsSlideAndTakesThePhotoTakenMeanwhile() throws Exception {
        final ActivityController<ComposeMMSActivity> screen = Robolectric.buildActivity(ComposeMMSActivity.class,
                new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, image("shared.png", 100))).setup();
        TestHost.await(() -> screen.get().parts.get(0).hasFile(), AsyncExecutorService.class);
        final File shared = screen.get().parts.get(0).file;
        shadowOf(screen.get()).clickMenuItem(R.id.menu_add);
        // The camera is started for a result with an EXTRA_OUTPUT URI; the test keeps that URI so
        // it can write the photo there itself while the screen is rebuilt.
        shadowOf(screen.get()).clickMenuItem(R.id.menu_camera);
        final Uri photo = shadowOf(screen.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // recreate destroys and rebuilds the activity as a rotation does; the new instance must
        // restore both slides, the second still without a file.
        final ComposeMMSActivity turned = screen.recreate().get();
        TestHost.await(() -> TestHost.tasksRunning() == 0, AsyncExecutorService.class);
        assertTrue(turned.parts.get(0).file.exists());
        assertFalse(turned.parts.get(1).hasFile());
        // The photo is written only after recreation and delivered to the new instance with
        // request code 12 and no data, so the new screen has to find it through the output URI it
        // kept.
        ImageIO.write(new BufferedImage(70, 100, BufferedImage.TYPE_INT_RGB), "png", new File(photo.getPath()));
        shadowOf(turned).callOnActivityResult(12, Activity.RESULT_OK, null);
        TestHost.await(() -> turned.parts.get(1).hasFile(), AsyncExecutorService.class);
        assertEquals(70, turned.parts.get(1).getBitmap().getWidth());
        // The first slide keeps the very same file, so recreation does not copy the shared image
        // again.
        assertEquals(shared, turned.parts.get(0).file);
    }

    @Test
    public void twoSharedImagesAreSentAsOneMmsWithBothParts() throws Exception {
        final ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // The shadow keeps only the last multimedia send; clearing it first means a non-null value
        // later comes from this test.
        smsManager.clearLastSentMultimediaMessageParams();
        final ApnEntry apn = new ApnEntry();
        apn.mmsc = "http://mmsc.example/mms";
        ApnManager.save(TestHost.app(), apn);
        final ArrayList<Uri> images = new ArrayList<>();
        images.add(image("one.png", 100));
        images.add(image("two.png", 200));
        final ComposeMMSActivity compose = Robolectric.buildActivity(ComposeMMSActivity.class,
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images))
                .setup().get();
        TestHost.await(() -> compose.parts.size() == 2 && compose.parts.get(0).hasFile() && compose.parts.get(1).hasFile(),
                AsyncExecutorService.class);
        // The size label shows the formatted sum of both part files, e.g. files of 1000 and 2000
        // bytes show SizeFormatter.format(3000).
        assertEquals(SizeFormatter.format(compose.parts.get(0).file.length() + compose.parts.get(1).file.length()),
                ((TextView) compose.findViewById(R.id.mmsSize)).getText().toString());
        ((TextView) compose.findViewById(R.id.autoCompleteTextView)).setText("+15550000031");
        ((EditText) compose.findViewById(R.id.editText)).setText("Two photos");
        compose.findViewById(R.id.send).performClick();

        // Sending runs in SendMessageMMSService; once the shadow manager holds the send, the bytes
        // behind its content URI are parsed back into a SendReq.
        TestHost.await(() -> smsManager.getLastSentMultimediaMessageParams() != null, SendMessageMMSService.class);
        final SendReq pdu;
        try (InputStream in = TestHost.app().getContentResolver().openInputStream(smsManager.getLastSentMultimediaMessageParams().getContentUri())) {
            pdu = (SendReq) new PduParser(in.readAllBytes(), true).parse();
        }
        assertEquals("+15550000031", pdu.getTo()[0].getString());
        // Three parts: the text, which comes first, and the two images; the message is also stored
        // once and the screen finishes.
        assertEquals(3, pdu.getBody().getPartsNum());
        assertEquals("Two photos", new String(pdu.getBody().getPart(0).getData()));
        assertEquals(1, TestHost.count("SELECT COUNT(*) FROM Message WHERE body='Two photos'"));
        assertTrue(compose.isFinishing());
    }
}
