/*
 * Loads the inventory on whatever thread runs it. query fills an Inventory with owned purchases
 * first, then with details of the requested skus. run turns the outcome into an IabResult, mapping
 * remote errors to -1001 and JSON errors to -1002. The client's async flag is cleared before
 * posting, and nothing is posted once the client is disposed or when there is no listener.
 */
package com.valnelin.iap.billing;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries the owned purchases and the details of the given skus on the running thread, then posts
 * the inventory through the handler. A purchase whose signature does not match the key fails the
 * query.
 */
public final class BillingClient$3 implements Runnable {
    private final BillingClient client;
    private final List<String> skus;
    private final BillingClient.InventoryListener listener;
    private final Handler handler;

    public BillingClient$3(BillingClient client, List<String> skus, BillingClient.InventoryListener listener,
            Handler handler) {
        this.client = client;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        // Created before the query, so a partly filled inventory still reaches the listener when a
        // later step fails.
        final Inventory inventory = new Inventory();
        int response;
        try {
            response = query(inventory);
        } catch (RemoteException e) {
            response = -1001;
        } catch (JSONException e) {
            response = -1002;
        }
        final IabResult result = new IabResult(response, "Refreshing inventory.");
        // Cleared on every path, errors included, so the next operation can start.
        client.flagEndAsync();
        if (!client.disposed && listener != null) {
            // The listener runs on the handler's thread, not on the thread doing the query.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onInventoryLoaded(result, inventory);
                }
            });
        }
    }

    private int query(Inventory inventory) throws RemoteException, JSONException {
        BillingService service = client.service;
        // A missing service, as after a disconnect, is reported with the remote-failure code.
        if (service == null) {
            return -1001;
        }
        String packageName = client.context.getPackageName();
        // A null continuation token asks for the first page, and no further page is requested.
        Bundle owned = service.getPurchases(3, packageName, "inapp", null);
        int response = client.getResponseCodeFromBundle(owned);
        // A failure here returns before any sku details are fetched.
        if (response != 0) {
            return response;
        }
        List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        for (int i = 0; i < data.size(); i++) {
            // Each entry is checked against the signature at the same index. The first mismatch
            // stops the loop with -1003, and purchases added earlier stay in the inventory.
            if (!SignatureVerifier.verify(client.signatureBase64, data.get(i), signatures.get(i))) {
                return -1003;
            }
            Purchase purchase = new Purchase(data.get(i));
            // Keyed by sku, so a later entry for the same sku replaces an earlier one.
            inventory.purchases.put(purchase.sku, purchase);
        }
        // With no skus asked for, only owned purchases are loaded and the result is 0.
        if (skus == null || skus.isEmpty()) {
            return 0;
        }
        Bundle query = new Bundle();
        // Copied into an ArrayList because the Bundle method takes that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(3, packageName, "inapp", query);
        response = client.getResponseCodeFromBundle(details);
        // On a non-zero code the details are skipped and that code becomes the result.
        if (response == 0) {
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails("inapp", json);
                inventory.skuMap.put(skuDetails.productId, skuDetails);
            }
        }
        return response;
    }
}
