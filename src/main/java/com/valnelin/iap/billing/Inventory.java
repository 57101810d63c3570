/*
 * A mutable holder that BillingClient$3 fills: both map fields are final, but their contents are
 * written by the query.
 */
package com.valnelin.iap.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, both keyed by sku.
 */
public final class Inventory {
    public final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
    public final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
}
