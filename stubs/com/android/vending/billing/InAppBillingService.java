/*
 * Stand-in for the store's in-app billing service (Google Play), which cannot be had here. Tests register it as
 * the bound service of com.android.vending. It answers that in-app billing is supported, lists the products asked
 * for with a title, description and price, owns nothing, and takes no payment: a buy request ends unpaid.
 */
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.valnelin.iap.billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public final class InAppBillingService extends Service {

    private final IBinder store = new Store();

    @Override
    public IBinder onBind(Intent intent) {
        return store;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    static final class Store extends Binder implements BillingService {

        Store() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Only "inapp" is supported here and "subs" gets 3, whereas the store answers 0 for
            // subscriptions where they are available.
            return apiVersion >= 3 && "inapp".equals(type) ? 0 : 3;
        }

        /** The n-th product asked for costs $n.99; its title carries the app in brackets, as the store's do. */
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
            ArrayList<String> ids = skus.getStringArrayList("ITEM_ID_LIST");
            ArrayList<String> details = new ArrayList<String>();
            try {
                // Every ID asked for is listed, known or not, whereas the store returns details
                // only for products it actually has.
                for (int i = 0; i < ids.size(); i++) {
                    details.add(new JSONObject().put("productId", ids.get(i)).put("type", type)
                            .put("title", ids.get(i) + " (" + packageName + ")")
                            .put("description", "Product " + ids.get(i))
                            .put("price", String.format(Locale.US, "$%d.99", i)).toString());
                }
            } catch (JSONException e) {
                return response(6);
            }
            Bundle bundle = response(0);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        /** No payment can be made here: billing is unavailable for a purchase. */
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return response(3);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = response(0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return bundle;
        }

        /** Nothing is owned, so nothing can be consumed. */
        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return 8;
        }
    }
}
