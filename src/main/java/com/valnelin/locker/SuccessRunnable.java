/*
 * Wraps a FingerprintCallback so that its onAuthSuccess can be posted as a delayed Runnable.
 * FingerprintUiHelper posts it 600 ms after a fingerprint matches.
 */
package com.valnelin.locker;

final class SuccessRunnable implements Runnable {

    private final FingerprintUiHelper.FingerprintCallback callback;

    private SuccessRunnable(FingerprintUiHelper.FingerprintCallback callback) {
        this.callback = callback;
    }

    public static Runnable create(FingerprintUiHelper.FingerprintCallback callback) {
        return new SuccessRunnable(callback);
    }

    @Override
    public final void run() {
        callback.onAuthSuccess();
    }

}
