/*
 * Runnable for the case where no billing service can be bound: it logs and reports response 3 to
 * the listener.
 */
package com.valnelin.iap.billing;

/**
 * Reports a failed setup (response 3, billing unavailable) when no billing service can be bound.
 */
public final class BillingClient$2 implements Runnable {
    private final BillingClient client;
    private final BillingClient.SetupListener listener;

    public BillingClient$2(BillingClient client, BillingClient.SetupListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void run() {
        client.logDebug("Billing service unavailable on device.");
        // setupDone is left untouched here, so a client that never finished setup stays unusable
        // for operations that check it.
        listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
    }
}
