/*
 * Keeps one full wake lock, one partial wake lock and one keyguard lock in static fields, so
 * separate callers share them. Each acquire is skipped while its field is set, and each release
 * method clears the field. Acquire and release calls therefore pair up per lock, not per caller.
 */
package com.valnelin.utils;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

public final class WakeLocks {

    private static final String tag = WakeLocks.class.getSimpleName();

    private static volatile PowerManager.WakeLock fullWakeLock = null;
    private static volatile PowerManager.WakeLock partialWakeLock = null;

    @Deprecated
    private static volatile KeyguardManager.KeyguardLock keyguardLock = null;

    /**
     * @param flags level and flags
     */
    public static void acquireFullWakeLock(Context context, int flags) {
        // flags carries both the level and any extra flags straight to newWakeLock, and the lock
        // is tagged WakeLocks.full.
        if (fullWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            fullWakeLock = pm.newWakeLock(flags, tag + ".full");
            fullWakeLock.setReferenceCounted(true);
            fullWakeLock.acquire();
        }
    }

    public static void acquirePartialWakeLock(Context context) {
        if (partialWakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            partialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag + ".partial");
            // Not reference counted, so a single release frees it no matter how many times acquire
            // ran.
            partialWakeLock.setReferenceCounted(false);
            partialWakeLock.acquire();
        }
    }

    public static void releasePartialWakeLock() {
        if (partialWakeLock != null && partialWakeLock.isHeld()) {
            partialWakeLock.release();
            partialWakeLock = null;
        }
    }

    public static void releaseWakeLocks() {
        if (fullWakeLock != null && fullWakeLock.isHeld()) {
            fullWakeLock.release();
            fullWakeLock = null;
        }
        releasePartialWakeLock();
    }

    @Deprecated
    public static boolean disableKeyguard2(Context context) {
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        boolean disabled;
        // Disables the keyguard only while it is showing, and returns whether it did. Otherwise
        // the stored lock is cleared, so reenableKeyguard does nothing.
        if (km.inKeyguardRestrictedInputMode()) {
            keyguardLock = km.newKeyguardLock(tag);
            keyguardLock.disableKeyguard();
            disabled = true;
        } else {
            keyguardLock = null;
            disabled = false;
        }
        return disabled;
    }

    @Deprecated
    public static void reenableKeyguard() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
    }

}
