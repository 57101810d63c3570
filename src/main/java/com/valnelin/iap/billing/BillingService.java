/*
 * Declares the billing calls the client makes on the bound service. The callers here pass 3 as the
 * API version and inapp as the item type.
 */
package com.valnelin.iap.billing;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The store's in-app billing service (API version 3) as the client calls it; the bound service's
 * binder hands it out under DESCRIPTOR.
 */
public interface BillingService extends IInterface {

    /**
     * Must match the descriptor the bound binder registered, or queryLocalInterface in
     * BillingClient$1 returns null and setup reports 3.
     */
    String DESCRIPTOR = "com.valnelin.iap.billing.BillingService";

    /**
     * 0 means supported; BillingClient$1 treats any other value as a failed setup.
     */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** Details of the products listed under ITEM_ID_LIST, as JSON strings in DETAILS_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws RemoteException;

    /** A BUY_INTENT PendingIntent whose activity result carries the purchase. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    /** Owned items: INAPP_PURCHASE_DATA_LIST with INAPP_DATA_SIGNATURE_LIST. */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    /**
     * Gives a bare response code rather than a Bundle; 0 means consumed.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;
}
