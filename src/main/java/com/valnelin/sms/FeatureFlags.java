package com.valnelin.sms;

import android.os.Build;

/**
 * Features that depend on the platform level: MMS needs Ice Cream Sandwich, the notification
 * system with heads-up and lock-screen visibility came with Lollipop.
 */
public final class FeatureFlags {

    public static final boolean ATLEAST_ICS = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    public static final boolean ATLEAST_NEW_NOTIFICATION_SYSTEM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    public static final boolean mmsDownloadEnabled = ATLEAST_ICS;
    public static final boolean legacyNotifications = !ATLEAST_NEW_NOTIFICATION_SYSTEM;

    private FeatureFlags() {
    }
}
