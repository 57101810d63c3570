/*
 * Takes the display from a given view and falls back to the default display when no view is
 * passed; reports every canvas as not hardware accelerated.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.Display;
import android.view.View;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
class JellyBeanMr1Compat extends JellyBeanCompat {

    @Override
    public final Display getDisplay(Context ctx, View root) {
        // With a view, its own display is returned; without one, the WindowManager default.
        return root != null ? root.getDisplay() : super.getDisplay(ctx, root);
    }

    @Override
    public final boolean isHardwareAccelerated(Canvas canvas) {
        return false;
    }
}
