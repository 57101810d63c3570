/*
 * Executor-side body of a SmartTask run. It calls doInBackground and posts one outcome callback to
 * the main thread. It then resets running, posts finish and clears cancelled.
 */
package com.valnelin.utils;

final class TaskRunnable implements Runnable {
    private final SmartTask task;
    private final Object[] params;

    @Override
    public final void run() {
        SmartTask t = task;
        try {
            Object result = t.doInBackground();
            // cancelled is read after the work completes, so a cancel during doInBackground
            // replaces onPostExecute with the cancel hook.
            if (t.cancelled) {
                t.handler.post(new CancelledRunnable(t));
            } else {
                t.handler.post(() -> t.onPostExecute(result));
            }
        } catch (Exception e) {
            t.handler.post(new ExceptionRunnable(t, e));
        } finally {
            t.running = false;
            t.finish();
            t.cancelled = false;
        }
    }

    private TaskRunnable(SmartTask task, Object[] params) {
        this.task = task;
        this.params = params;
    }

    public static Runnable create(SmartTask task, Object[] params) {
        return new TaskRunnable(task, params);
    }
}
