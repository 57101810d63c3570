/*
 * Measures a bitmap with getByteCount instead of row bytes times height.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
class HoneycombMr1Compat extends HoneycombCompat {

    @Override
    public int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }
}
