/*
 * Ice Cream Sandwich overrides: high-resolution contact photos, a settings-based vibrate check,
 * all-caps text and asking the canvas about hardware acceleration.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.widget.TextView;

import java.io.InputStream;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class IceCreamSandwichCompat extends HoneycombMr2Compat {

    @Override
    public final InputStream openInputStream(ContentResolver resolver, Uri uri) {
        return ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri, true);
    }

    @Override
    public final boolean isRtl(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Reads VIBRATE_WHEN_RINGING, defaulting to VIBRATE_SETTING_OFF when unset, so true only
        // when the stored value equals VIBRATE_SETTING_ON.
        int vibrateSetting = Settings.System.getInt(cr, Settings.System.VIBRATE_WHEN_RINGING, AudioManager.VIBRATE_SETTING_OFF);
        return vibrateSetting == AudioManager.VIBRATE_SETTING_ON;
    }

    @Override
    public final void setTextDirection(TextView textView) {
        // Turns on all-caps for the text view.
        textView.setAllCaps(true);
    }

    @Override
    public boolean isHardwareAccelerated(Canvas canvas) {
        // JellyBeanMr1Compat overrides this to return false again.
        return canvas.isHardwareAccelerated();
    }
}
