/*
 * Posted by TaskRunnable when doInBackground throws. It logs the exception under the tag SmartTask
 * on the main thread, and onPostExecute is skipped for that run.
 */
package com.valnelin.utils;

import android.util.Log;

final class ExceptionRunnable implements Runnable {
    private final SmartTask task;
    private final Exception exception;

    ExceptionRunnable(SmartTask task, Exception e) {
        this.task = task;
        this.exception = e;
    }

    public final void run() {
        Log.e("SmartTask", exception.getMessage(), exception);
    }
}
