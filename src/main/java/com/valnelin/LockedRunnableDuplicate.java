/*
 * Behaves exactly like LockedRunnable: acquire the resource, pass compute's value to deliver, then
 * release in finally. Because the hold is counted before compute runs, a throw from compute or
 * deliver still leaves the lock balanced.
 */
package com.valnelin;

public final class LockedRunnableDuplicate implements Runnable {

    public static Runnable create(final LockedResource lock, final LockedResource.ResultCallback resultCallback) {
        return new LockedRunnableDuplicate(lock, resultCallback);
    }

    private final LockedResource callback;
    private final LockedResource.ResultCallback lock;

    private LockedRunnableDuplicate(final LockedResource callback, final LockedResource.ResultCallback lock) {
        this.callback = callback;
        this.lock = lock;
    }

    @Override
    public void run() {
        final LockedResource callback = this.callback;
        final LockedResource.ResultCallback lock = this.lock;
        try {
            lock.deliver(callback.acquire());
        } finally {
            callback.release();
        }
    }
}
