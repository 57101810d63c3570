/*
 * Posted to the main-thread handler by executeOnExecutor. It calls the task's onPreExecute there,
 * ahead of any result callback posted to the same handler.
 */
package com.valnelin.utils;

final class PreExecuteRunnable implements Runnable {

    private final SmartTask task;

    private PreExecuteRunnable(SmartTask task) {
        this.task = task;
    }

    public static Runnable create(SmartTask task) {
        return new PreExecuteRunnable(task);
    }

    @Override
    public final void run() {
        task.onPreExecute();
    }
}
