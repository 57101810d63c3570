/*
 * Holds one lazily created resource and releases it 5 seconds after the latest acquire. Each
 * acquire reuses or creates the value and schedules a new release on a one-thread scheduler. That
 * release runs under the object's lock and applies only if no later acquire has happened.
 */
package com.valnelin.utils;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * NOTE: use {@link #acquire()} instead of {@link #create()}
 * 
 */
public abstract class TimedCache<Res> {

    private final int timeoutMillis;

    private final ScheduledThreadPoolExecutor executor;
    private Res value;
    private ScheduledFuture<?> releaseTask;
    /**
     * Incremented on every acquire; a release task acts only if the number it captured is still
     * current.
     */
    private long releaseGeneration;

    /**
     * Default timeout: 5000 millis (5 seconds)
     */
    public TimedCache() {
        this((byte) 0);
    }

    private TimedCache(byte unused) {
        this.timeoutMillis = 5000;
        executor = new ScheduledThreadPoolExecutor(1);
    }

    final synchronized void releaseValue() {
        if (value != null) {
            release(value);
        }
        value = null;
    }

    protected final synchronized Res acquire() {
        if (value != null) {
            // cancel(false) does not interrupt a release that has already started; that task then
            // waits for the lock and finds the generation changed.
            if (releaseTask != null && !releaseTask.isCancelled()) {
                releaseTask.cancel(false);
            }
            releaseTask = null;
        } else {
            // create runs under the lock only on the first acquire or after a timeout has released
            // the value.
            value = create();
        }

        final long generation = ++releaseGeneration;
        releaseTask = executor.schedule(new Runnable() {
            @Override
            public final void run() {
                synchronized (TimedCache.this) {
                    // E.g. acquire at 0 ms gets generation 1 and acquire at 3000 ms gets 2; a late
                    // run of task 1 sees 1 != 2 and skips, so the value is released at 8000 ms.
                    if (generation == releaseGeneration) {
                        releaseValue();
                    }
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
        return value;
    }

    protected abstract Res create();

    protected abstract void release(Res res);
}
