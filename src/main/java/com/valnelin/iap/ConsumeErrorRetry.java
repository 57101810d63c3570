/*
 * Dialog result listener that asks a DonationBilling to retry after a consume error.
 */
package com.valnelin.iap;

import com.valnelin.app.BaseDialogFragment;

final class ConsumeErrorRetry implements BaseDialogFragment.DialogResultListener {
    private final DonationBilling owner;

    @Override
    public void onDialogResult(BaseDialogFragment fragment) {
        // onRetry is an empty hook in DonationBilling, so the effect depends on the subclass.
        owner.onRetry();
    }

    ConsumeErrorRetry(DonationBilling owner) {
        this.owner = owner;
    }
}
