/*
 * Gathers Android API-level checks and helpers. Static flags record the running SDK level.
 * getInstance lazily builds one subclass matching that level and returns it on every later call.
 * Version-dependent operations are abstract and resolved through that instance, while helpers that
 * behave the same on all levels are static.
 */
package com.valnelin.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.util.Suppliers;

import java.io.InputStream;

@SuppressWarnings("deprecation")
public abstract class PlatformCompat {

    /**
     * Each flag compares against a raw API level. For example, on API 22 atLeastLollipop is true
     * and atLeastMarshmallow is false.
     */
    public static final int sdkVersion = Build.VERSION.SDK_INT;
    public static final boolean atLeastGingerbreadMr1 = sdkVersion >= 10;
    public static final boolean atLeastHoneycomb = sdkVersion >= 11;
    public static final boolean atLeastIceCreamSandwich = sdkVersion >= 14;
    public static final boolean atLeastJellyBean = sdkVersion >= 16;
    public static final boolean atLeastJellyBeanMr1 = sdkVersion >= 17;
    public static final boolean atLeastKitKat = sdkVersion >= 19;
    public static final boolean atLeastLollipop = sdkVersion >= 21;
    public static final boolean atLeastMarshmallow = sdkVersion >= 23;
    public static final boolean atLeastNougat = sdkVersion >= 24;

    /**
     * Memoized, so createInstance runs once and every getInstance call returns the same object.
     */
    private static final Suppliers<PlatformCompat> instance = Suppliers.memoize(PlatformCompat::createInstance);

    public static PlatformCompat getInstance() {
        return instance.get();
    }

    /**
     * Takes the first branch whose level the device meets, checking the newest first. API 22 gets
     * LollipopCompat, 15 gets IceCreamSandwichCompat, and anything below 11 falls through to
     * GingerbreadCompat.
     */
    static PlatformCompat createInstance() {
        return sdkVersion >= 23 ? new MarshmallowCompat()
                : sdkVersion >= 21 ? new LollipopCompat()
                : sdkVersion >= 19 ? new KitKatCompat()
                : sdkVersion >= 17 ? new JellyBeanMr1Compat()
                : sdkVersion >= 16 ? new JellyBeanCompat()
                : sdkVersion >= 14 ? new IceCreamSandwichCompat()
                : sdkVersion >= 13 ? new HoneycombMr2Compat()
                : sdkVersion >= 12 ? new HoneycombMr1Compat()
                : sdkVersion >= 11 ? new HoneycombCompat() : new GingerbreadCompat();
    }

    /**
     * Deprecated. It only forwards to DelayedTask.post.
     */
    @Deprecated
    public static void postToMainThread(Runnable runnable) {
        DelayedTask.post(runnable);
    }

    /**
     * Kills the current process at once, so no further lifecycle callbacks run.
     */
    public static void killProcess() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }


    /**
     * Creates a Bitmap from the Drawable d.
     * Usefull when you want to use a Drawable as a Bitmap object.
     *
     * @param drawable Drawable from wich you want a Bitmap
     * @return Bitmap representation of the given <code>Drawable</code>.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Sized from the drawable's intrinsic size. A drawable that reports -1 there makes
        // createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Stretches the drawable over the whole bitmap. This also changes the bounds of the
        // caller's drawable.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * The abstract operations below are implemented by whichever subclass createInstance chose, so
     * call them on getInstance().
     */
    public abstract int getDimensionPixelSize(Resources resources, int id);

    public abstract Drawable getDrawableCompat(Context context, int resId);

    public abstract int[] getIntArrayResource(Context context, int resId);

    @SuppressWarnings("deprecation")
    public abstract void getRealSize(Display display, Point size);

    /**
     * Scales by display density. For example, 16 dip on a density-2.0 screen gives 32.0 pixels.
     */
    public static float dipToPixels(Resources resources, int dip) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, resources.getDisplayMetrics());
    }

    public abstract Point getScreenSize(Context context);

    public abstract InputStream openInputStream(ContentResolver resolver, Uri uri);

    public abstract boolean isWifiEnabled(Context context);

    public abstract int getBitmapSize(Bitmap bitmap);

    public static void vibrate2(Context context) {
        // Vibrates for 25 milliseconds. The app needs the VIBRATE permission.
        final Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(25);
    }

    public abstract boolean hasPermission(Context context, String permission);

    public abstract void prepareIntent(Intent intent);

    public abstract void setHomeAsUp(Activity activity);

    public abstract boolean hasNavigationBar();

    public abstract void setViewBackground(View view, Drawable drawable);

    public abstract void setViewEnabled(View view, boolean enable);

    public abstract void setTextDirection(TextView view);

    public abstract boolean canResolveIntent(Context context, Intent intent);

    public abstract void copyToClipboard(Context context, CharSequence text);

    public abstract boolean isHardwareAccelerated(Canvas canvas);

    public abstract boolean isLocked(Context context);

    public abstract boolean isNightMode(Context context);

    public abstract boolean isTouchscreen(Context context);

    public abstract void scheduleAlarm(Context context, PendingIntent pendingIntent, long delay);

    public abstract void setShowSoftInput(Context context, EditText view, boolean selectFirst);

    public abstract boolean isRtl(Context context);

    public abstract boolean isInMultiWindow(Context context);

}
