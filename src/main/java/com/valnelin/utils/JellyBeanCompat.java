/*
 * Sets view backgrounds with setBackground, replacing the setBackgroundDrawable call in
 * GingerbreadCompat.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class JellyBeanCompat extends IceCreamSandwichCompat {

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
