/*
 * Guards a subclass's compute with a reentrant lock built on this object's monitor. acquire waits
 * until the lock is free or already held by the calling thread, raises the hold count and returns
 * compute's result. release drops one hold and wakes the waiting threads once the count reaches
 * zero. Each acquire must be matched by a release on the same thread. The nested callback types
 * carry a Context and receive results, and UiCallback posts its result to the main thread.
 */
package com.valnelin;

import android.content.Context;

import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.TaskRunner;

/**
 * <p>
 * Reentrant lock around <code>compute</code>: other threads block in <code>acquire</code> until the owning
 * thread has called <code>release</code> as often as it acquired.
 * </p>
 */
public abstract class LockedResource<C> {

    /**
     * Built on first call with the runtime class name, then reused.
     */
    public final TaskRunner getLogger() {
        if (logger == null) {
            logger = new TaskRunner(getClass().getName());
        }
        return logger;
    }

    public static abstract class ResultCallback<C> {

        public final Context context;

        public ResultCallback(final Context context) {
            this.context = context;
        }

        public abstract void deliver(C result);

    }

    public static abstract class UiCallback<C, Result> extends ResultCallback<C> {

        public UiCallback(final Context context) {
            super(context);
        }

        public abstract void onResult(Result result);

        public final void postResult(final Result result) {
            PlatformCompat.getInstance();
            PlatformCompat.postToMainThread(new Runnable() {
                @Override
                public void run() {
                    onResult(result);
                }
            });
        }

    }

    protected abstract C compute();

    /**
     * The method is synchronized, so compute runs while the monitor is held and no other thread
     * can enter acquire or release until it returns. Interrupts during the wait are swallowed and
     * the loop keeps waiting.
     */
    public final synchronized C acquire() {
        final LockState lockState = ensureLockState();
        final Thread thread = Thread.currentThread();
        // The owning thread passes straight through, so nested acquires only raise holdCount. For
        // example, two acquires need two releases before another thread can proceed.
        while ((lockState.holdCount > 0) && (thread != lockState.owner)) {
            try {
                LockedResource.this.wait();
            } catch (InterruptedException e) {
                // Ignored
            }
        }
        lockState.holdCount++;
        lockState.owner = thread;
        return compute();
    }

    public final synchronized void release() {
        final LockState lockState = ensureLockState();
        // This throws whenever no lock is held too, because owner is then null.
        if (Thread.currentThread() != lockState.owner) {
            throw new IllegalStateException("Not owner of the lock");
        }
        lockState.holdCount--;
        if (lockState.holdCount == 0) {
            lockState.owner = null;
            LockedResource.this.notifyAll();
        }
    }

    private LockedResource<C>.LockState ensureLockState() {
        if (lockState == null) {
            lockState = new LockState();
        }
        return lockState;
    } 

    private LockedResource<C>.LockState lockState;

    private TaskRunner logger;

    final class LockState {

        int holdCount;
        Thread owner;

    }

}
