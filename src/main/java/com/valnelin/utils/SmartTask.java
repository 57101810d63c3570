/*
 * Runs a subclass's doInBackground work on an executor and posts callback runnables to the main
 * thread through a shared Handler. executeOnExecutor refuses to start while the running flag is
 * set, then clears cancelled, posts a pre-execute runnable to the main looper and hands a task
 * runnable carrying the params to the executor. execute2 uses a fixed pool sized to the processor
 * count, and SERIAL_EXECUTOR queues runnables so that one at a time runs on that pool.
 */
package com.valnelin.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/*
Background task that runs on an executor and posts its callbacks to the main thread.

 */
public abstract class SmartTask<Params, Progress, Result> {

    protected abstract Result doInBackground();
// Posts the callbacks on the main thread
    final Handler handler = new Handler(Looper.getMainLooper());
    boolean running;
    boolean cancelled;

    public final void executeOnExecutor(Executor exec, Params... params) {
        // Starting is allowed only while running is false; otherwise this throws
        // IllegalStateException.
        if (running) throw new IllegalStateException("Already running");
        cancelled = false;
        running = true;
        handler.post(PreExecuteRunnable.create(this));
        exec.execute(TaskRunnable.create(this, params));
    }

    public final void execute2(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }

    protected void onCancelled() {
    }

    final void finish() {
        // Posting to the main-looper handler lets finish be called from a worker thread.
        handler.post(FinishRunnable.create(this));
    }

    protected static void onCancelledStatic() {
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Result result) {
    }


    protected static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger();

        public final Thread newThread(Runnable runnable) {
            // The counter starts at 0, so the first thread is named "SmartTask #1".
            return new Thread(runnable, "SmartTask #" + counter.incrementAndGet());
        }
    };

    /**
     * The pool holds exactly CPU_COUNT threads, so on 8 processors the ninth task waits in the
     * pool's queue until a thread frees up.
     */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newFixedThreadPool(CPU_COUNT, THREAD_FACTORY);


    /**
    * An {@link Executor} that executes tasks one at a time in serial
    * order. This serialization is global to a particular process.
    */
    public static final Executor SERIAL_EXECUTOR = new Executor() {
        private final Queue<Runnable> tasks = new LinkedList<>();
        private Runnable active;

        @Override
        public final void execute(final Runnable runnable) {
            synchronized (tasks) {
                // The wrapper calls scheduleNext in finally, so the next queued runnable starts
                // even if this one throws.
                tasks.add(new Runnable() {
                    public final void run() {
                        try {
                            runnable.run();
                        } finally {
                            scheduleNext();
                        }
                    }
                });
                // A null active means nothing is in flight, so this submission starts at once;
                // later ones wait for the wrapper's finally.
                if (active == null) {
                    scheduleNext();
                }
            }
        }

        private void scheduleNext() {
            synchronized (tasks) {
                // poll takes the head; on an empty queue active becomes null, so the next execute
                // restarts the chain.
                active = tasks.isEmpty() ? null : tasks.poll();
                if (active != null) {
                    THREAD_POOL_EXECUTOR.execute(active);
                }
            }
        }
    };

}
