/*
 * Forwards crash reports, log lines and custom keys to Crashlytics, but only after `init` has
 * started Fabric; until then every forwarding method silently drops its input.
 * `isErrorReportingEnabled` reads the "reportError" preference, so callers check it before calling
 * `init`. `init` also tags reports with the device's Android ID, the uptime and the version of
 * each of two companion packages that is installed.
 */
package com.valnelin.sms;

import app.verify.PackageVerifier;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.valnelin.sms.fonts.AppPreferences;

import io.fabric.sdk.android.Fabric;

public final class CrashReporter {

    /**
     * Set to true only by `init` and never reset, so reporting stays on for the life of the
     * process once started.
     */
    private static boolean reportingEnabled = false;

    public static boolean isErrorReportingEnabled() {
        return AppPreferences.getInstance().getBooleanPreference("reportError");
    }

    public static void logException(Throwable t) {
        if (reportingEnabled) {
            Crashlytics.logException(t);
        }
    }

    /**
     * Runs at most once per process because the flag guards it; later calls do nothing.
     */
    public static void init(Context context) {
        if (!reportingEnabled) {
            final String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");

            final Crashlytics crashlytics = new Crashlytics();
            final CrashlyticsCore core = crashlytics.core;
            Fabric.with(context, crashlytics);
            // The flag is raised right after Fabric starts, so the custom keys below are set on a
            // running instance.
            reportingEnabled = true;

            core.setUserIdentifier(androidId);
            core.setString("startUpTime", DateUtils.formatElapsedTime(SystemClock.uptimeMillis()));

            PackageManager pm = context.getPackageManager();
            // A companion package that is not installed throws NameNotFoundException; it is
            // ignored and its two keys are simply not set.
            try {
                PackageInfo packageInfo = PackageVerifier.getPackageInfo(pm, "com.valnelin.sms.free", 0);
                core.setString("free_version_name", packageInfo.versionName);
                core.setInt("free_version_code", packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException ignore) {}
            try {
                PackageInfo packageInfo = PackageVerifier.getPackageInfo(pm, "com.valnelin.sms.emoji", 0);
                core.setString("emoji_version_name", packageInfo.versionName);
                core.setInt("emoji_version_code", packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException ignore) {}

        }
    }

    public static void setInt(final String name, final int value) {
        if (reportingEnabled) {
            Crashlytics.setInt(name, value);
        }
    }

    public static void setString(final String name, final String value) {
        if (reportingEnabled) {
            Crashlytics.setString(name, value);
        }
    }

    public static void log(String message) {
        if (reportingEnabled) {
            Crashlytics.log(message);
        }
    }
}
