/*
 * Runs fire-and-forget tasks on a cached thread pool, optionally holding a partial wake lock for
 * each task. A shared instance is served by getInstance; execute and executeWithWakeLock
 * synchronize on the runner, and both paths end in execute.
 */
package com.valnelin.utils;

import android.content.Context;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Use for run-and-forget tasks, optionally holding a wake lock while they run.
 * 
 * @see ExecutorService
 * 
 */
public final class TaskRunner {

    private static TaskRunner instance;

    public static TaskRunner getInstance() {
        // Replaces the shared runner when there is none yet or the current one no longer accepts
        // tasks.
        if (instance == null || !instance.accepting) {
            instance = new TaskRunner("BackgroundExecutor");
        }
        return instance;
    }

    public TaskRunner(String tag) {
        wakeLockTag = tag;
    }

    /**
     * The cached pool starts threads on demand and reuses idle ones, so tasks run at once rather
     * than queueing.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
    private final String wakeLockTag;
    private boolean accepting = true;

    public synchronized final void executeWithWakeLock(Context ctx, final Runnable task) {
        PowerManager powman = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        // Each call makes its own lock tagged with this runner's tag; a partial lock keeps the CPU
        // running.
        final PowerManager.WakeLock wakeLock = powman.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, wakeLockTag);
        // Acquired on the caller's thread before the handoff, so the device stays awake until the
        // task starts; the finally block releases it even if the task throws.
        wakeLock.acquire();
        execute(new Runnable() {

            @Override
            public final void run() {
                try {
                    task.run();
                } finally {
                    wakeLock.release();
                }
            }
        });
    }

    public synchronized final void execute(Runnable runnable) {
        if (!accepting) {
            // Once the runner stops accepting, submissions fail with IllegalStateException rather
            // than reaching the pool.
            throw new IllegalStateException("Not accepting runnables anymore");
        }
        executor.execute(runnable);
    }

}
