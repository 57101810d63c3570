/*
 * Carries a context, text and duration so a Toast can be built and shown later, on whatever thread
 * runs it. That thread needs a Looper, typically the main one.
 */
package com.valnelin.utils;

import android.content.Context;
import android.widget.Toast;

final class ToastRunnable implements Runnable {
    private final Context context;
    private final CharSequence message;
    private final int duration;

    public void run() {
        Toast.makeText(context, message, duration).show();
    }

    private ToastRunnable(Context context, CharSequence message, int duration) {
        this.context = context;
        this.message = message;
        this.duration = duration;
    }

    public static Runnable create(Context context, CharSequence message, int duration) {
        return new ToastRunnable(context, message, duration);
    }
}
