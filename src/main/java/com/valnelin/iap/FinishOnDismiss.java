/*
 * Dialog result listener that closes the donation activity when the billing-not-supported dialog
 * is confirmed.
 */
package com.valnelin.iap;

import com.valnelin.app.BaseDialogFragment;

final class FinishOnDismiss implements BaseDialogFragment.DialogResultListener {
    private final DonateActivity.DonateBilling billing;

    @Override
    public void onDialogResult(BaseDialogFragment dialog) {
        // Finishes the activity that was passed to DonationBilling when the billing object was
        // built.
        billing.activity.finish();
    }

    FinishOnDismiss(DonateActivity.DonateBilling billing) {
        this.billing = billing;
    }
}
