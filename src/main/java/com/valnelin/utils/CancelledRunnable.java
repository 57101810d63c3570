/*
 * Posted by TaskRunnable after a cancelled run. It calls the static onCancelledStatic hook.
 */
package com.valnelin.utils;

final class CancelledRunnable implements Runnable {
    private final SmartTask task;

    CancelledRunnable(SmartTask t) {
        this.task = t;
    }

    public final void run() {
        SmartTask.onCancelledStatic();
    }
}
