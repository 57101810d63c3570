/*
 * Adds one SKU to the PurchaseStore when run, holding the store's lock as readers do; unlike
 * SaveInventoryTask, it neither clears rows nor touches the metadata row.
 */
package com.valnelin.iap;

final class SavePurchaseTask implements Runnable {
	
	private final CachedBillingHelper billing;
	private final String sku;
	
	private SavePurchaseTask(CachedBillingHelper billing, String sku) {
		this.billing = billing;
		this.sku = sku;
	}
	
	public static Runnable create(CachedBillingHelper billing, String sku) {
		return new SavePurchaseTask(billing, sku);
	}

	@Override
	public final void run() {
		final CachedBillingHelper billing = this.billing;
		final String sku = this.sku;
		synchronized (billing.purchaseStore) {
			billing.purchaseStore.addPurchase(sku);
		}
	}

}
