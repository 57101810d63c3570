/*
 * Runnable that acquires the given LockedResource, hands the computed value to the callback's
 * deliver, and releases in finally. If compute or deliver throws, the hold count has already been
 * raised, so the release still balances it.
 */
package com.valnelin;

public final class LockedRunnable implements Runnable {

    public static Runnable create(final LockedResource lock, final LockedResource.ResultCallback resultCallback) {
        return new LockedRunnable(lock, resultCallback);
    }

    private final LockedResource callback;
    private final LockedResource.ResultCallback lock;

    private LockedRunnable(final LockedResource callback, final LockedResource.ResultCallback lock) {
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
