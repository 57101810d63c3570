/*
 * Reads display sizes through Display.getSize for both the real size and the screen size.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
class HoneycombMr2Compat extends HoneycombMr1Compat {

    @Override
    public final void getRealSize(Display disp, Point point) {
        disp.getSize(point);
    }

    @Override
    public final Point getScreenSize(Context ctx) {
        Display disp = getDisplay(ctx, null);
        // getSize fills a fresh point, so callers own the returned object.
        Point point = new Point();
        disp.getSize(point);
        return point;
    }
}
