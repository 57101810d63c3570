/*
 * Wraps a FingerprintCallback so that its onAuthFailure can be posted to a view as a delayed
 * Runnable. FingerprintUiHelper posts it 1.5 s after an authentication error.
 */
package com.valnelin.locker;

final class FailureRunnable implements Runnable {

    private final FingerprintUiHelper.FingerprintCallback callback;

    private FailureRunnable(FingerprintUiHelper.FingerprintCallback callback) {
        this.callback = callback;
    }

    public static Runnable create(FingerprintUiHelper.FingerprintCallback callback) {
        return new FailureRunnable(callback);
    }

    @Override
    public final void run() {
        callback.onAuthFailure();
    }

}
