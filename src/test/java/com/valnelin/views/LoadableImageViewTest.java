/*
 * Checks the loading state of LoadableImageView: built with no source, its image view is hidden
 * and its progress bar shown, and setting a bitmap shows the image view holding that very bitmap.
 * Built from attributes with a src drawable, the image is visible at once.
 */
package com.valnelin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoadableImageViewTest {
    @Test
    public void spinnerShowsUntilTheImageIsSet() {
        final LoadableImageView view = new LoadableImageView(RuntimeEnvironment.getApplication());
        final ImageView image = view.findViewById(R.id.imageView);
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.progressBar).getVisibility());

        final Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        view.setImageBitmap(bitmap);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertSame(bitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());

        // The attribute set gives src as a drawable reference, as an inflated layout would.
        final LoadableImageView inflated = new LoadableImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.src, "@drawable/button_clicked").build());
        assertEquals(View.VISIBLE, inflated.findViewById(R.id.imageView).getVisibility());
    }
}
