/*
 * Tests that BitmapLoader decodes a PNG file sampled down towards the requested size, with the
 * source image written by ImageIO.
 */
package com.valnelin.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BitmapLoaderTest {

    @Test
    public void loadsAFileSampledDownToTheRequestedSize() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file);

        // A 400×200 image with a 100×100 request comes back as 200×100. Sampling by 2 keeps both
        // sides at or above the request, while sampling by 4 would leave the height at 50.
        final Bitmap loaded = new BitmapLoader().fromFile(file).resize(100, 100).load();

        assertEquals(200, loaded.getWidth());
        assertEquals(100, loaded.getHeight());
    }

    @Test
    public void aWidthAloneSamplesALandscapeFileByItsWidth() throws Exception {
        final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wide.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file);

        // With only a width given, the 400-pixel width alone decides the sampling: 400 / 100 gives
        // a factor of 4 and a width of 100.
        assertEquals(100, new BitmapLoader().fromFile(file).setWidth(100).load().getWidth());
    }
}
