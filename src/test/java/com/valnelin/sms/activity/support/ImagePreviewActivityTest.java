/*
 * Writes a 12x20 PNG into the app's cache directory and opens ImagePreviewActivity on that file's
 * URI. The test waits for the image view to get a drawable, since the image is loaded after setup
 * rather than during it. It then checks the decoded bitmap's height of 20, showing the given file
 * is the one shown.
 */
package com.valnelin.sms.activity.support;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.valnelin.sms.TestHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImagePreviewActivityTest {

    @Before
    @After
    public void endProcess() {
        TestHost.endProcess();
    }

    @Test
    public void showsTheImageItIsGiven() throws Exception {
        // The file lives in the cache directory, which needs no storage permission, and is written
        // before the activity starts.
        final File preview = new File(TestHost.app().getCacheDir(), "preview.png");
        try (FileOutputStream out = new FileOutputStream(preview)) {
            Bitmap.createBitmap(12, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
        final ImagePreviewActivity activity = Robolectric.buildActivity(ImagePreviewActivity.class,
                new Intent(TestHost.app(), ImagePreviewActivity.class).setData(Uri.fromFile(preview))).setup().get();
        final ImageView image = (ImageView) activity.findViewById(com.valnelin.R.id.imageView);
        // The drawable appears only after loading finishes, so the wait runs before the bitmap is
        // read.
        TestHost.await(() -> image.getDrawable() != null);
        assertEquals(20, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
    }
}
