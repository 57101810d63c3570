/*
 * Honeycomb-level overrides: hardware or software view layers, recreating the activity in place, a
 * ClipData clipboard and hasNavigationBar false.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class HoneycombCompat extends GingerbreadCompat {

    @Override
    public final void setViewEnabled(View v, boolean enabled) {
        // Skipped when the view is shown in a layout editor, so layer types change only at run
        // time.
        if (!v.isInEditMode()) {
            v.setLayerType(enabled ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    public final void setHomeAsUp(Activity activity) {
        activity.recreate();
    }

    @Override
    public final void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cmanager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip gets an empty label and carries the text as plain text.
        ClipData clip = ClipData.newPlainText("", text);
        cmanager.setPrimaryClip(clip);
    }

    @Override
    public boolean hasNavigationBar() {
        return false;
    }
}
