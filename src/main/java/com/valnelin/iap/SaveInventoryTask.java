/*
 * Rewrites the cached purchases from the helper's current product IDs while holding the
 * PurchaseStore lock, so isPurchased never reads a half-written table.
 */
package com.valnelin.iap;

import android.content.ContentValues;

final class SaveInventoryTask implements Runnable {
	
	private final CachedBillingHelper billing;
	
	private SaveInventoryTask(CachedBillingHelper billing) {
		this.billing = billing;
	}
	
	public static Runnable create(CachedBillingHelper billing) {
		return new SaveInventoryTask(billing);
	}

	@Override
	public final void run() {
		final CachedBillingHelper billing = this.billing;
		synchronized (billing.purchaseStore) {
			// A null where clause deletes every row, so IDs that are no longer purchased are
			// dropped before the current ones are added.
			billing.purchaseStore.db.delete("purchased", null, null);
			for (final String productId : billing.getProductIds()) {
				billing.purchaseStore.addPurchase(productId);
			}
			final PurchaseStore store = billing.purchaseStore;
			// Marks the stored purchases as complete.
			final ContentValues values = new ContentValues();
			values.put("_id", 1);
			values.put("value", 1);
			store.db.replace("metadata", null, values);
		}
	}

}
