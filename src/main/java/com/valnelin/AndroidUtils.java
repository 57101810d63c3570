/*
 * Static helpers for an Android app: refreshing every placed instance of a widget provider through
 * an update broadcast, fading a view out before removing it from layout, starting an activity with
 * a scale-up transition from a view, and reading the app's own package metadata through
 * PackageVerifier. The methods are independent of each other and share no state.
 */
package com.valnelin;

import app.verify.PackageVerifier;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * <p>
 * Android tools class.
 * </p>
 */
public final class AndroidUtils {

    /**
     * Looks up the widget ids bound to the given provider. Only if there is at least one does it
     * broadcast ACTION_APPWIDGET_UPDATE with those ids, so nothing is sent when no widget is
     * placed.
     */
    public static void updateWidgets(final Context context,
                                     final Class<? extends AppWidgetProvider> widgetProviderClass) {

        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final int[] appWidgetIds = mgr.getAppWidgetIds(new ComponentName(context, widgetProviderClass));

        if (appWidgetIds.length > 0) {
            // The intent names the provider class, so the update goes only to that provider.
            final Intent intent = new Intent(context, widgetProviderClass);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
            context.sendBroadcast(intent);
        }
    }

    public static void fadeOut(final View view) {
        Animation anim = AnimationUtils.loadAnimation(view.getContext(), R.anim.disappear);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Don't need
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility changes only when the animation finishes, so the view stays on screen
                // while it fades and then stops taking layout space.
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Don't need
            }
        });
        view.startAnimation(anim);
    }

    public static void startActivityWithScaleUp(Activity activity, View view, Intent intent) {
        // The scale-up starts at the view's top-left corner (0, 0) and spans the view's current
        // width and height, so the new activity appears to grow out of the view's bounds.
        ActivityCompat.startActivity(activity, intent,
                ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
    }

    /**
     * Reads lastUpdateTime from the app's own PackageInfo. A NameNotFoundException is mapped to 0
     * rather than rethrown.
     */
    public static long getLastUpdateTime(Context context) {
        PackageManager pm = context.getPackageManager();
        long lastUpdateTime;
        try {
            PackageInfo pi = PackageVerifier.getPackageInfo(pm, context.getPackageName(), 0);
            lastUpdateTime = pi.lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            lastUpdateTime = 0L;
        }
        return lastUpdateTime;
    }

    public static PackageInfo getPackageInfo(Context context) {
        try {
            return PackageVerifier.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // Unlike getLastUpdateTime, a failed lookup is rethrown unchecked instead of being
            // turned into a default.
            throw new RuntimeException(e);
        }
    }
}
