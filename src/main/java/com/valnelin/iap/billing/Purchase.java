/*
 * Parses purchase JSON into sku, state and token; missing fields read as an empty string or 0.
 */
package com.valnelin.iap.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store's signed JSON describes it.
 */
public final class Purchase {

    public final String sku;
    final int purchaseState;
    final String token;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.optString("productId");
        // A missing purchaseState reads as 0, so such a purchase counts as purchased.
        purchaseState = o.optInt("purchaseState");
        // The token is what ConsumeRunnable sends to consume the purchase.
        token = o.optString("purchaseToken");
    }

    /** State 0 is purchased; 1 cancelled, 2 refunded. */
    public boolean isPurchased() {
        return purchaseState == 0;
    }
}
