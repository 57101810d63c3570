/*
 * Every entry point ends in postDelayed, which makes a fresh main-looper Handler for each call;
 * post and show are aliases of postDelayed and showToast.
 */
package com.valnelin.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the main thread, at once or after a delay; toasts are shown from there too, so they
 * may be asked for from any thread.
 */
public final class DelayedTask {

    private DelayedTask() {
    }

    public static void post(Runnable runnable) {
        // Even a zero delay queues the runnable, so it runs after the current main-thread message
        // rather than inline.
        postDelayed(runnable, 0L);
    }

    public static void post(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }

    public static void showToast(Context context, CharSequence text, int duration) {
        post(ToastRunnable.create(context, text, duration));
    }

    public static void show(Context context, CharSequence text, int duration) {
        showToast(context, text, duration);
    }
}
