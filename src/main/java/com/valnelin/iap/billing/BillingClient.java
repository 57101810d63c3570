/*
 * Holds the state that the billing connection and runnables share: the bound service, the setup
 * and dispose flags, and a single async-operation flag. handleActivityResult, BillingClient$3 and
 * ConsumeRunnable each clear that flag when they finish, so one flagStartAsync per operation keeps
 * at most one operation in flight. dispose unbinds and drops the service, the connection and the
 * purchase listener.
 */
package com.valnelin.iap.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Client of the store's in-app billing service (API version 3): setup (BillingClient$1/$2), the
 * inventory query (BillingClient$3), the purchase result and consuming. Purchases count only when
 * their signature matches the public key.
 */
public final class BillingClient {

    public boolean debugLog;
    public String debugTag;
    public boolean setupDone;
    public boolean subscriptionsSupported;
    /**
     * Package-private so the connection and the inventory runnable can stop reporting after
     * dispose.
     */
    boolean disposed;
    /**
     * Read and written under this object's monitor through the two synchronized flag methods.
     */
    private boolean asyncInProgress;
    private String asyncOperation;

    public Context context;
    public ServiceConnection serviceConnection;
    public BillingService service;
    /**
     * The base64 public key that every purchase signature is verified against.
     */
    final String signatureBase64;

    /**
     * Compared with the request code in handleActivityResult; results with any other code are left
     * to the caller.
     */
    public int requestCode;
    public String purchasingItemType;
    public PurchaseFinishedListener purchaseListener;

    /**
     * Indexed by store response code: for example 0 is OK, 7 Item Already Owned and 8 Item not
     * owned.
     */
    private static final String[] RESPONSES = ("OK/User Canceled/Service Unavailable/Billing Unavailable/"
            + "Item unavailable/Developer Error/Error/Item Already Owned/Item not owned").split("/");

    public BillingClient(Context context, String base64PublicKey) {
        // The application context is kept, so the client holds no activity and can still unbind
        // after one is gone.
        this.context = context.getApplicationContext();
        this.signatureBase64 = base64PublicKey;
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("Billing client was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("Billing client is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Throws instead of waiting; the message names the operation that is already running.
     */
    public synchronized void flagStartAsync(String operation) {
        if (asyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
        asyncInProgress = true;
    }

    public synchronized void flagEndAsync() {
        // Only the flag is cleared and the operation name is kept; a call with no operation
        // running just leaves the flag false.
        asyncInProgress = false;
    }

    public void logDebug(String message) {
        if (debugLog) {
            Log.d(debugTag, message);
        }
    }

    public void logError(String message) {
        // Logged whether or not debugLog is on.
        Log.e(debugTag, "In-app billing error: " + message);
    }

    public void dispose() {
        setupDone = false;
        // Unbinding is tied to a live service; after a disconnect the service is null and no
        // unbind is made.
        if (service != null) {
            context.unbindService(serviceConnection);
        }
        // From here checkNotDisposed throws, and the connection and the inventory runnable stop
        // calling their listeners.
        disposed = true;
        service = null;
        serviceConnection = null;
        purchaseListener = null;
    }

    /** A missing code means OK. */
    public int getResponseCodeFromBundle(Bundle bundle) {
        // A null bundle also counts as OK.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        // Any Number is accepted, for example an Integer or a Long, and narrowed with intValue.
        if (code instanceof Number) {
            return ((Number) code).intValue();
        }
        // A code of another type, such as a String, raises a runtime error rather than becoming a
        // failure code.
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    public static String getResponseDesc(int code) {
        // Example: 7 gives "7:Item Already Owned", while the client's own codes such as -1005 give
        // "-1005:Unknown".
        return code + ":" + (code >= 0 && code < RESPONSES.length ? RESPONSES[code] : "Unknown");
    }

    /**
     * Claims the result of the buy intent started with requestCode and reports the purchase to
     * purchaseListener; other results give false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before the dispose and setup checks, so results meant for other callers never
        // throw.
        if (requestCode != this.requestCode) {
            return false;
        }
        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The purchase operation ends here for every claimed result, success or not.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // Without data the store code reads as 0, but the null-data branch below is reached before
        // that code is looked at.
        int response = data == null ? 0 : getResponseCodeFromBundle(data.getExtras());
        // Order matters: cancellation is tested first, so a user backing out gives -1005 even when
        // no data came back.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(-1005, "User canceled.");
        } else if (data == null) {
            result = new IabResult(-1002, "Null data in billing result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(-1006, "Unknown purchase response.");
        } else if (response != 0) {
            // Example: a store code of 7 is reported with the message "Problem purchasing item."
            // and code 7.
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || signature == null) {
            result = new IabResult(-1008, "Store returned null purchase data or signature");
        } else if (!SignatureVerifier.verify(signatureBase64, purchaseData, signature)) {
            // The signature is verified before parsing, so unverified JSON is never turned into a
            // Purchase.
            result = new IabResult(-1003, "Signature verification failed.");
        } else {
            try {
                // purchase stays null on every failure path, so the listener has to check the
                // result first.
                purchase = new Purchase(purchaseData);
                result = new IabResult(0, "Success");
            } catch (JSONException e) {
                result = new IabResult(-1002, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result.message);
        // With no listener the result is still claimed and true is returned.
        if (purchaseListener != null) {
            purchaseListener.onPurchaseFinished(result, purchase);
        }
        return true;
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryLoaded(IabResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface ConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Consumes the purchases on the running thread and posts each result through the handler.
     */
    public static final class ConsumeRunnable implements Runnable {
        private final BillingClient client;
        private final List<Purchase> purchases;
        private final ConsumeFinishedListener listener;
        private final Handler handler;

        public ConsumeRunnable(BillingClient client, List<Purchase> purchases, ConsumeFinishedListener listener,
                Handler handler) {
            this.client = client;
            this.purchases = purchases;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            final List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase purchase : purchases) {
                try {
                    // Each purchase is consumed by its token, one remote call at a time; a failure
                    // on one does not stop the rest.
                    int response = client.service.consumePurchase(3, client.context.getPackageName(), purchase.token);
                    // The raw store response code is kept, so any non-zero code reads as a failure
                    // in its result.
                    results.add(new IabResult(response, "Consuming sku " + purchase.sku));
                } catch (RemoteException e) {
                    results.add(new IabResult(-1001, "Remote exception while consuming sku " + purchase.sku));
                }
            }
            // Ended before the results are posted, so a listener may start the next operation.
            client.flagEndAsync();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // results and purchases share indexes, since exactly one result is added per
                    // purchase, in order.
                    for (int i = 0; i < results.size(); i++) {
                        listener.onConsumeFinished(purchases.get(i), results.get(i));
                    }
                }
            });
        }
    }
}
