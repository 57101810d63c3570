/*
 * Dialog result listener that asks a DonationBilling to retry after a purchase error.
 */
package com.valnelin.iap;

import com.valnelin.app.BaseDialogFragment;

final class PurchaseErrorRetry implements BaseDialogFragment.DialogResultListener {
    private final DonationBilling owner;

    @Override
    public void onDialogResult(BaseDialogFragment fragment) {
        // onRetry is an empty hook in DonationBilling, so what a retry does depends on the
        // subclass.
        owner.onRetry();
    }

    PurchaseErrorRetry(DonationBilling owner) {
        this.owner = owner;
    }
}
