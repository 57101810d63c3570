/*
 * Holds one product's details, parsed from a JSON string. It keeps the raw JSON for toString and
 * stores the caller's token in sku, separate from the productId read out of the JSON.
 */
package com.valnelin.iap.billing;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {

    String sku;
    String type;

    String json;

    public String productId;
    public String price;
    public String title;
    public String description;

    public SkuDetails(String skuToken, String jsonString)
            throws JSONException {

        sku = skuToken;

        json = jsonString;

        // Malformed JSON throws JSONException out of the constructor, while optString gives an
        // empty string for any missing key.
        JSONObject o = new JSONObject(json);

        productId = o.optString("productId");
        type = o.optString("type");
        price = o.optString("price");
        title = o.optString("title");
        description = o.optString("description");

    }

    @Override
    public final String toString() {
        return "SkuDetails:" + json;
    }

}
