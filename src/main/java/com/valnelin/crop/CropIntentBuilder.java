/*
 * Builds the platform crop intent around a source image URI and launches it for a result through
 * IntentUtils. The constructor sets the data, the type and the read grant; setOutput is optional
 * and returns the builder for chaining. requestCode should be set before start, since it is used
 * as given and otherwise stays 0.
 */
package com.valnelin.crop;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.valnelin.utils.IntentUtils;

/**
 * The platform's crop intent for an image. The cropped image is written to the output URI, which
 * comes back in the result's data.
 */
public final class CropIntentBuilder {

    public final Intent intent = new Intent("com.android.camera.action.CROP");

    public int requestCode;

    public CropIntentBuilder(final Uri source) {
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        // The read grant lets the receiving crop activity open the source URI with this app's
        // permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public CropIntentBuilder setOutput(final Uri output) {
        intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output);
        // With return-data false, the cropped image is expected in the output URI and not in the
        // result extras.
        intent.putExtra("return-data", false);
        return this;
    }

    public void start(final Activity activity) {
        IntentUtils.startActivityForResultSafely(activity, intent, requestCode);
    }
}
