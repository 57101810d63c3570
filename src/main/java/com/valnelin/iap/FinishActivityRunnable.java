/*
 * Runnable that finishes a DonateActivity, posted with a delay after a successful purchase.
 */
package com.valnelin.iap;

final class FinishActivityRunnable implements Runnable {
    private final DonateActivity activity;

    private FinishActivityRunnable(DonateActivity activity) {
        this.activity = activity;
    }

    /**
     * Factory hiding the private constructor; each call makes a new runnable bound to the given
     * activity.
     */
    public static Runnable create(DonateActivity activity) {
        return new FinishActivityRunnable(activity);
    }

    @Override
    public void run() {
        activity.finish();
    }
}
