/*
 * Baseline PlatformCompat built on Gingerbread-level APIs; the other *Compat classes in this
 * package extend it level by level, each overriding a few methods with newer APIs and inheriting
 * the rest. The methods are independent, except that getScreenSize goes through the overridable
 * getDisplay with no view.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class GingerbreadCompat extends PlatformCompat {

    @Override
    public boolean hasNavigationBar() {
        // Returns true at this level; HoneycombCompat returns false and LollipopCompat true again.
        return true;
    }

    @Override
    public int getBitmapSize(Bitmap bitmap) {
        // Bytes per row times rows, e.g. 400 bytes per row and 50 rows give 20,000; BitmapCache's
        // LRU shifts this right by 10 to count kilobytes.
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    @Override
    public void setHomeAsUp(Activity activity) {
        // Restarts the activity by finishing it and starting its own launching intent; the
        // no-animation flag and overridePendingTransition(0, 0) hide the swap.
        Intent upIntent = activity.getIntent();
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.startActivity(upIntent);
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public InputStream openInputStream(ContentResolver resolver, Uri uri) {
        // Opens the contact photo stream; IceCreamSandwichCompat passes true to ask for the
        // high-resolution photo.
        return ContactsContract.Contacts.openContactPhotoInputStream(resolver, uri);
    }

    /**
     * The view is ignored; the default display from WindowManager is returned. JellyBeanMr1Compat
     * uses the view when one is given.
     */
    public Display getDisplay(Context ctx, View root) {
        return ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    @Override
    public void getRealSize(Display display, Point point) {
        point.x = display.getWidth();
        point.y = display.getHeight();
    }

    @Override
    public Point getScreenSize(Context ctx) {
        // No view is passed, so even JellyBeanMr1Compat falls back to the default display here.
        Display display = getDisplay(ctx, null);
        return new Point(display.getWidth(), display.getHeight());
    }

    @Override
    public void scheduleAlarm(Context context, PendingIntent operation, long triggerTime) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(
            AlarmManager.RTC_WAKEUP, triggerTime, operation);
    }

    @Override
    public final void setShowSoftInput(Context context, EditText editText, boolean shown) {
        if (shown) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Focus is requested first and showSoftInput is posted 10 ms later, so the keyboard
            // request runs on a later pass of the message queue, after the focus request.
            editText.requestFocus();
            editText.postDelayed(KeyboardShowRunnable.of(inputMethodManager, editText), 10L);
        } else {
            InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    @Override
    public void setViewEnabled(View view, boolean enabled) {
        // no-op
    }

    @Override
    public final boolean isInMultiWindow(Context context) {
        // False when there is no active network, otherwise whether that network is connected or
        // connecting.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @Override
    public final int[] getIntArrayResource(Context context, int resId) {
        Resources res = context.getResources();
        // Each entry is read as a path and the text between its last '/' and last '.' is looked up
        // as a drawable, e.g. "res/drawable/icon.png" gives "icon"; an unknown name gives 0, and
        // an entry with no '.' after its last '/' makes substring throw.
        String[] names = res.getStringArray(resId);
        int[] result = new int[names.length];
        for (int i = 0; i < result.length; i++) {
            String path = names[i];
            String res_name = path.substring(path.lastIndexOf('/') + 1, path.lastIndexOf('.'));
            int id = res.getIdentifier(res_name, "drawable", context.getPackageName());
            result[i] = id;
        }
        return result;
    }

    @Override
    public boolean isRtl(Context context) {
        AudioManager amanager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // True only when the notification vibrate setting is VIBRATE_SETTING_ON.
        return amanager.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION) == AudioManager.VIBRATE_SETTING_ON;
    }

    @Override
    public final boolean isLocked(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // True whenever the call state is not idle, i.e. ringing or off-hook.
        return tm.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    @Override
    public void prepareIntent(Intent intent) {
        // ORs the flag in, so flags already on the intent are kept.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
    }

    @Override
    public boolean isWifiEnabled(Context context) {
        // Reports whether the screen is on; LollipopCompat uses isInteractive.
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isScreenOn();
    }

    @Override
    public boolean canResolveIntent(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // Only services are queried; any match gives true. LollipopCompat demands exactly one and
        // pins it.
        List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
        return list != null && !list.isEmpty();
    }

    @Override
    public void setTextDirection(TextView view) {
        // This is a no-op in this platform level.
    }

    @Override
    public void setViewBackground(View view, Drawable background) {
        view.setBackgroundDrawable(background);
    }

    @Override
    public void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager cmanager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Uses the android.text ClipboardManager; HoneycombCompat replaces this with ClipData.
        cmanager.setText(text);
    }

    @Override
    public Drawable getDrawableCompat(Context context, int resId) {
        return context.getResources().getDrawable(resId);
    }

    @Override
    public boolean isHardwareAccelerated(Canvas canvas) {
        return false;
    }

    @Override
    public boolean hasPermission(Context context, String permission) {
        // Granted if either the calling process or this one holds the permission;
        // MarshmallowCompat checks only this app.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public int getDimensionPixelSize(Resources resources, int id) {
        // Reads the id as a color resource; MarshmallowCompat passes a null theme.
        return resources.getColor(id);
    }

    @Override
    public boolean isNightMode(Context context) {
        // False at this level; MarshmallowCompat checks for fingerprint hardware.
        return false;
    }

    @Override
    public boolean isTouchscreen(Context context) {
        return false;
    }
}
