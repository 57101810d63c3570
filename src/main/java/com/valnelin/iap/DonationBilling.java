/*
 * Drives the donation purchase and consume flows over a BillingClient and reports outcomes through
 * overridable hooks. purchase launches a buy intent whose result returns via handleActivityResult
 * and reaches purchaseListener. consume runs on a background thread and reports through
 * consumeListener. Successful purchases are recorded in products, and successful consumes remove
 * them and call onItemRemoved. Failures either call onPurchaseAccepted when cancelled or show an
 * error dialog whose positive button calls onRetry.
 */
package com.valnelin.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.valnelin.R;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.iap.billing.BillingClient;
import com.valnelin.iap.billing.BillingClient.ConsumeRunnable;
import com.valnelin.iap.billing.IabResult;
import com.valnelin.iap.billing.Purchase;

import java.util.ArrayList;
import java.util.List;

public class DonationBilling extends BaseBillingHelper {

    /**
     * Host activity used for dialogs, strings and launching the buy intent.
     */
    public Activity activity;

    public DonationBilling(Activity activity, String pubKey) {
        super(activity, pubKey);
        this.activity = activity;
    }


    @Override
    protected void onFailure() {
        // Builds the dialog and shows it with no button listener.
        billingNotSupported()
                .show2();
    }

    /**
     * Fails fast through the client's checks when it is disposed, setup is unfinished, or another
     * async operation is already running.
     */
    public final void purchase(String sku) {
        BillingClient client = helper;
        Activity purchaseActivity = activity;
        BillingClient.PurchaseFinishedListener listener = purchaseListener;
        client.checkNotDisposed();
        client.checkSetupDone("launchPurchaseFlow");
        // The async flag is cleared on every failure path below, always before the listener is
        // called. The success path leaves it set.
        client.flagStartAsync("launchPurchaseFlow");
        if ("inapp".equals("subs") && !client.subscriptionsSupported) {
            IabResult result = new IabResult(-1009, "Subscriptions are not available.");
            client.flagEndAsync();
            if (listener != null) {
                listener.onPurchaseFinished(result, null);
            }
        } else {
            try {
                client.logDebug("Constructing buy intent for " + sku + ", item type: inapp");
                // Fixed item type "inapp"; the call can throw RemoteException, which is handled
                // below.
                Bundle buyIntentBundle = client.service.getBuyIntent(3, client.context.getPackageName(), sku, "inapp", null);
                int response = client.getResponseCodeFromBundle(buyIntentBundle);
                // A nonzero response ends the flow here with that code reported to the listener.
                if (response != 0) {
                    client.logError("Unable to buy item, Error response: " + BillingClient.getResponseDesc(response));
                    client.flagEndAsync();
                    IabResult result = new IabResult(response, "Unable to buy item");
                    if (listener != null) {
                        listener.onPurchaseFinished(result, null);
                    }
                } else {
                    PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                    client.logDebug("Launching buy intent for " + sku + ". Request code: 2761");
                    // The request code, listener and item type are stored on the client before the
                    // intent starts so the later activity result can be processed.
                    client.requestCode = 2761;
                    client.purchaseListener = listener;
                    client.purchasingItemType = "inapp";
                    // The result arrives in the activity's onActivityResult, which must forward it
                    // to handleActivityResult.
                    purchaseActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), 2761, new Intent(),
                            0, 0, 0);
                }
            } catch (IntentSender.SendIntentException e) {
                client.logError("SendIntentException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                // Ends the async operation before reporting, so a retry can start a new one.
                client.flagEndAsync();
                IabResult result = new IabResult(-1004, "Failed to send intent.");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            } catch (RemoteException e) {
                client.logError("RemoteException while launching purchase flow for sku " + sku);
                e.printStackTrace();
                // Same cleanup as above, with a distinct error code for a remote failure.
                client.flagEndAsync();
                IabResult result = new IabResult(-1001,
                        "Remote exception while starting purchase flow");
                if (listener != null) {
                    listener.onPurchaseFinished(result, null);
                }
            }
        }
    }

    /**
     * Consumes a single purchase on a new thread. Must be called on a thread with a Looper,
     * because new Handler() binds to the calling thread.
     */
    public final void consume(Purchase purchase) {
        BillingClient client = helper;
        BillingClient.ConsumeFinishedListener listener = consumeListener;
        client.checkNotDisposed();
        client.checkSetupDone("consume");
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        Handler handler = new Handler();
        client.flagStartAsync("consume");
        // The handler, listener and a one-item list are handed to ConsumeRunnable, which does the
        // work off the calling thread.
        new Thread(new ConsumeRunnable(client, purchases, listener, handler)).start();
    }

    final BillingClient.PurchaseFinishedListener purchaseListener = new BillingClient.PurchaseFinishedListener() {
        @Override
        public final void onPurchaseFinished(IabResult requestResult, Purchase purchase) {
            if (requestResult.isFailure()) {
                // A cancelled purchase is treated as accepted and shows no error.
                if (requestResult.isCancelled()) {
                    onPurchaseAccepted();
                } else {
                    // Other failures show an error dialog whose positive button calls onRetry.
                    showDialog(R.string.app_name, activity.getString(R.string.purchase_error))
                            .setPositiveListener(new PurchaseErrorRetry(DonationBilling.this))
                            .show2();
                }
            } else {
                String sku = purchase.sku;
                // Records the purchase by sku so getProduct can find it on a later click.
                products.put(sku, purchase);
                onPurchaseSuccess(sku);
            }
        }
    };

    /**
     * Called after the purchase has been recorded in products.
     */
    public void onPurchaseSuccess(String sku) {
        // override this
    }

    /**
     * Called when a purchase or consume finishes as cancelled.
     */
    public void onPurchaseAccepted() {
        // override this
    }

    final BillingClient.ConsumeFinishedListener consumeListener = new BillingClient.ConsumeFinishedListener() {
        @Override
        public final void onConsumeFinished(Purchase purchase, IabResult requestResult) {
            if (requestResult.isFailure()) {
                // Cancellation is handled the same way as in purchaseListener.
                if (requestResult.isCancelled()) {
                    onPurchaseAccepted();
                } else {
                    showDialog(R.string.app_name, activity.getString(R.string.purchase_error))
                            .setPositiveListener(new ConsumeErrorRetry(DonationBilling.this))
                            .show2();
                }
            } else {
                // Only a successful consume removes the item and triggers onItemRemoved.
                removeItem(purchase);
            }
        }
    };

    /**
     * Called after the sku has been removed from products.
     */
    protected void onItemRemoved(String sku) {
        // override this
    }

    /**
     * Called from the error dialogs' positive button.
     */
    public void onRetry() {
        // override this
    }


    /**
     * Removes by sku, so any purchase with the same sku is dropped.
     */
    protected final void removeItem(Purchase purchase) {
        String sku = purchase.sku;

        // Remove the product
        products.remove(sku);

        onItemRemoved(sku);
    }


    /**
     * Returns the builder unshown so callers can add listeners before calling show2.
     */
    public final StyledDialogBuilder billingNotSupported() {
        return showDialog(R.string.billing_not_supported_title, activity.getString(R.string.billing_not_supported_message));
    }

    /**
     * Only builds a warning dialog with title and message; the caller must show it.
     */
    protected final StyledDialogBuilder showDialog(int title, CharSequence text) {
        StyledDialogBuilder builder = StyledDialogBuilder.warningDialog(activity);
        builder.setTitleRes(title).setMessage(text);
        return builder;
    }

    /**
     * Returns the helper's answer, which callers treat as "handled" to skip the default handling.
     */
    public final boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper.handleActivityResult(requestCode, resultCode, data);
    }

}
