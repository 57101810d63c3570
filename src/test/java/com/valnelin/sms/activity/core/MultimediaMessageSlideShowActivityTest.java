package com.valnelin.sms.activity.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.Attachment;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MmsMessage;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MultimediaMessageSlideShowActivityTest {

    private MultimediaMessageSlideShowActivity activity;
    private ViewPager pager;

    /** An MMS with a photo and a text, opened as the thread's menu opens it. */
    @Before
    public void openAnMms() throws Exception {
        TestHost.endProcess();
        // The file must exist before the MMS is saved, because Attachment.fromPath refers to this
        // path.
        final File photo = new File(TestHost.app().getCacheDir(), "beach.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Called only for its side effect of opening the store before MessageRepository writes to
        // it.
        TestHost.store();
        final MmsMessage mms = MessageRepository.saveMms(TestHost.app(), "+15550000009", "Beach day",
                Attachment.fromPath(photo.getPath()), Attachment.fromText("Beach day"));

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        final Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("content://mms/" + mms.rowId));
        activity = Robolectric.buildActivity(MultimediaMessageSlideShowActivity.class, view).setup().get();
        pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // One image and one text make one slide; the pager adds child views later, hence the poll.
        TestHost.await(() -> pager.getChildCount() == 1);
    }

    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    @Test
    public void slideShowsTheImageAndTextOfTheMms() {
        final View slide = pager.getChildAt(0);
        assertEquals("Beach day", ((TextView) slide.findViewById(R.id.text)).getText().toString());
        // A width of 8 shows the slide holds the decoded photo itself.
        assertEquals(8, ((BitmapDrawable) ((ImageView) slide.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
        // The title gives the slide index over the total, here 1 of 1.
        assertEquals("Slide 1/1", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void shareOffersACopyOfTheImageAndDeletesItAfter() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.menu_share);
        // The chooser appears only after the share work completes, so the test polls for it.
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        final ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser wraps the real share intent in EXTRA_INTENT. Its stream URI names a copy,
        // not the original PNG.
        final Intent share = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        final File copy = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The copy is typed as JPEG even though the source file is a PNG.
        assertEquals("image/jpeg", share.getType());
        assertTrue(copy.length() > 0);

        // Returning from the chooser is what makes the activity delete the copy.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertFalse(copy.exists());
    }
}
