/*
 * Serialises background work. startTask queues a TaskHandle and starts the service, and each
 * onStartCommand takes one handle off the static queue. start shows an optional progress dialog on
 * the main thread and hands the handle to a single-thread executor; run then posts finish back to
 * the main thread. The abort broadcast cancels whichever handle is current. Each finish stops the
 * service by its own startId, so the service lives until the latest start has finished.
 */
package com.valnelin.thread;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.valnelin.app.ProgressDialogFragment;
import com.valnelin.app.StyledDialogBuilder;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs AsyncExecutorTasks one after another off the main thread. A task handed over with an
 * ActivityTaskHelper shows its progress in that helper's activity while it has one.
 */
public class AsyncExecutorService extends Service {

    /**
     * Handed to the progress dialog as its abort broadcast and received by abortReceiver.
     */
    static final String ACTION_ABORT = "com.valnelin.thread.AsyncExecutorService.ABORT";

    /**
     * Static so startTask can queue before the service exists; it also serves as the lock for
     * running.
     */
    private static final Queue<TaskHandle> waiting = new ArrayDeque<>();
    static int running;

    /**
     * Set by the abort broadcast or by a task's cancel(); cleared when the next task starts.
     */
    public volatile boolean cancelled;
    /**
     * The handle on the worker thread, or null between tasks; volatile because abortReceiver reads
     * it on the main thread.
     */
    volatile TaskHandle current;

    /**
     * One worker thread, so tasks never overlap and cancelled and current only ever describe one
     * task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    final Handler handler = new Handler(Looper.getMainLooper());
    private BroadcastReceiver abortReceiver;

    public static void startTask(Context context, AsyncExecutorTask task) {
        startTask(context, task, null);
    }

    static void startTask(Context context, AsyncExecutorTask task, ActivityTaskHelper helper) {
        synchronized (waiting) {
            // Every enqueue is paired with one startService, and so with one onStartCommand that
            // polls one handle; queue order is run order.
            waiting.add(new TaskHandle(task, helper));
            running++;
        }
        context.startService(new Intent(context, AsyncExecutorService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        abortReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Read once into a local, as the worker may clear current between the check and
                // the call.
                TaskHandle handle = current;
                if (handle != null) {
                    handle.task.cancel();
                }
            }
        };
        registerReceiver(abortReceiver, new IntentFilter(ACTION_ABORT));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(abortReceiver);
        // shutdown lets an already submitted task finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final TaskHandle handle;
        synchronized (waiting) {
            handle = waiting.poll();
        }
        if (handle == null) {
            // Nothing to run: stopSelf(startId) stops the service only if no later start has
            // arrived.
            stopSelf(startId);
        } else {
            handle.start(this, startId);
        }
        // START_NOT_STICKY: the system does not recreate the service for these commands after
        // killing it.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final class TaskHandle implements Runnable {

        public static final class Progress {
            public long max;
            public long value;

            public void setMax(long max) {
                this.max = max;
            }
        }

        final AsyncExecutorTask task;
        final ActivityTaskHelper helper;
        public AsyncExecutorService service;
        public final Progress progress = new Progress();
        public String message;
        private int startId;
        private ProgressDialogFragment dialog;

        TaskHandle(AsyncExecutorTask task, ActivityTaskHelper helper) {
            this.task = task;
            this.helper = helper;
            // The task reaches its handle through host, e.g. to report progress or post to the UI.
            task.host = this;
        }

        public FragmentActivity getActivity() {
            // No helper, or a helper whose activity is currently cleared, gives null, and then
            // start shows no dialog.
            return helper == null ? null : helper.activity;
        }

        public FragmentActivity getHostActivity() {
            return getActivity();
        }

        public AsyncExecutorService getService() {
            return service;
        }

        public ContentResolver getContentResolver() {
            return service.getContentResolver();
        }

        /**
         * Posts to the main thread through the service's handler, so it works only after start has
         * set service.
         */
        public void runOnUi(Runnable runnable) {
            service.handler.post(runnable);
        }

        /**
         * Main thread: shows the progress dialog when the task asks for one, then hands the work to
         * the service's worker thread.
         */
        void start(AsyncExecutorService service, int startId) {
            this.service = service;
            this.startId = startId;
            // Set before the task runs, as the task may call getService or getContentResolver.
            task.service = service;
            FragmentActivity activity = getActivity();
            message = task.getMessage(service);
            if (activity != null && task.showsProgress()) {
                StyledDialogBuilder builder = StyledDialogBuilder.progressDialog(activity)
                        .setMessage(message)
                        .setCancelable(task.hasFlagBit32());
                // With flag bit 8 clear the dialog is switched to determinate, so showProgress can
                // fill it from progress.max and progress.value.
                if ((task.flags & 8) == 0) {
                    builder.arguments.putBoolean("StyledDialogFragment:EXTRA_PROGRESS_INDETERMINATE", false);
                }
                builder.arguments.putString("StyledDialogFragment:EXTRA_PROGRESS_ABORT_BROADCAST", ACTION_ABORT);
                builder.show2();
                // Kept so showProgress and showMessage can update it and finish can dismiss it.
                dialog = (ProgressDialogFragment) builder.dialogFragment;
            }
            // Queued behind any earlier task; the executor runs handles in the order start was
            // called.
            service.executor.execute(this);
        }

        @Override
        public void run() {
            // Reset when the task begins rather than at enqueue, so an abort aimed at the previous
            // task doesn't carry over.
            service.cancelled = false;
            service.current = this;
            Object result = null;
            try {
                result = task.doInBackground2();
            } catch (RuntimeException e) {
                Log.e("AsyncExecutorService", String.valueOf(e.getMessage()), e);
            }
            service.current = null;
            final Object taskResult = result;
            // Captured on the worker so a later abort can't change the outcome once the task has
            // ended.
            final boolean cancelled = service.cancelled;
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    finish(taskResult, cancelled);
                }
            });
        }

        /**
         * Main thread: a cancelled task gets onResult, one that ran to its end gets onUpdate.
         */
        void finish(Object result, boolean cancelled) {
            if (cancelled) {
                task.onResult(result);
            } else {
                task.onUpdate(result);
            }
            task.onFinish();
            // The dialog went with its activity where that closed before the task ended.
            if (dialog != null && dialog.isAdded()) {
                dialog.dismissAllowingStateLoss();
            }
            // Decremented only after the callbacks, so isTaskRunning stays true while they run.
            synchronized (waiting) {
                running--;
            }
            // Stops the service only if startId is the latest start; otherwise later tasks keep it
            // alive.
            service.stopSelf(startId);
        }

        public void showProgress() {
            if (dialog != null) {
                // Does nothing without a dialog, so tasks can call it unconditionally; the long
                // values are narrowed to int for the dialog.
                dialog.setMax((int) progress.max);
                dialog.notifyListener((int) progress.value);
            }
        }

        public void showMessage(CharSequence text) {
            // The text is dropped when there is no dialog or it has no progressDialog.
            if (dialog != null && dialog.progressDialog != null) {
                dialog.progressDialog.setMessage(text);
            }
        }
    }
}
