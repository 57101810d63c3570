/*
 * Marshmallow overrides: own-process permission checks, color lookup with a null theme, and two
 * fingerprint queries that first check USE_FINGERPRINT and return false when it is not granted.
 */
package com.valnelin.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

@TargetApi(Build.VERSION_CODES.M)
final class MarshmallowCompat extends LollipopCompat {

    @Override
    public final boolean hasPermission(Context context, String permission) {
        // Checks only this app's own grant, unlike GingerbreadCompat's calling-or-self check.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public final int getDimensionPixelSize(Resources resources, int id) {
        // A null theme resolves the color without theme attributes.
        return resources.getColor(id, null);
    }

    @Override
    public final boolean isTouchscreen(Context context) {
        boolean result = false;
        // Without USE_FINGERPRINT the manager is never touched and false is returned.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
            == PackageManager.PERMISSION_GRANTED) {
            FingerprintManager manager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
            // True only when the hardware is present and at least one fingerprint is enrolled.
            result = manager.isHardwareDetected() && manager.hasEnrolledFingerprints();
        }
        return result;
    }

    @Override
    public final boolean isNightMode(Context context) {
        boolean result = false;
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
            == PackageManager.PERMISSION_GRANTED) {
            // Unlike isTouchscreen, only hardware presence counts; enrolment is not checked.
            result = ((FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE)).isHardwareDetected();
        }
        return result;
    }
}
