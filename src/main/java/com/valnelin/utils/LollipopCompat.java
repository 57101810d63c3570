/*
 * Lollipop overrides: navigation bar true, an interactive check from PowerManager, themed drawable
 * lookup, document-mode intents and service resolution pinned to a single explicit component.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;

import java.util.List;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopCompat extends KitKatCompat {

    @Override
    public final boolean hasNavigationBar() {
        return true;
    }

    @Override
    public final boolean isWifiEnabled(Context context) {
        // isInteractive replaces the screen-on check of older levels.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    @Override
    public final Drawable getDrawableCompat(Context context, int resId) {
        return context.getDrawable(resId);
    }

    @Override
    public final void prepareIntent(Intent intent) {
        // ORs in FLAG_ACTIVITY_NEW_DOCUMENT and keeps existing flags.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
    }

    @Override
    public final boolean canResolveIntent(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        // Exactly one matching service is required; with none or several, false is returned and
        // the intent is left untouched.
        boolean can = list != null && list.size() == 1;
        if (can) {
            // disallow implicit Intents resolution
            ServiceInfo serviceInfo = list.get(0).serviceInfo;
            // The caller's intent is changed in place, so a later start goes straight to that one
            // service.
            intent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        }
        return can;
    }
}
