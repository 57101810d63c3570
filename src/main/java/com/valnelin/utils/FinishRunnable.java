/*
 * Posted by SmartTask.finish after every run, whatever the outcome. It calls the task's
 * onCancelled hook on the main thread.
 */
package com.valnelin.utils;

final class FinishRunnable implements Runnable {
    private final SmartTask task;

    private FinishRunnable(SmartTask task) {
        this.task = task;
    }

    public static Runnable create(SmartTask task) {
        return new FinishRunnable(task);
    }

    @Override
    public final void run() {
        task.onCancelled();
    }
}
