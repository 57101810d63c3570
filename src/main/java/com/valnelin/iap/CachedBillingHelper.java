/*
 * Adds a cache on top of BaseBillingHelper: setup starts in the constructor, and until the
 * inventory loads, isPurchased answers from a PurchaseStore, or returns false if the store is not
 * initialized. Once products are updated, ready is set, waiting threads are woken, the purchased
 * IDs are written back to the store through TaskRunner, and the billing client is disposed. The
 * ready and failed flags are guarded by this object's monitor, and reads and writes of the
 * PurchaseStore by the store's own lock.
 */
package com.valnelin.iap;

import android.content.Context;

import com.valnelin.utils.TaskRunner;

import java.util.Collection;

public final class CachedBillingHelper extends BaseBillingHelper {

	final PurchaseStore purchaseStore;
	private boolean ready;
	private boolean failed;
	private boolean defaultAllowed = false;

	public CachedBillingHelper(Context context, String base64EncodedPublicKey) {
		super(context, base64EncodedPublicKey);
		this.purchaseStore = new PurchaseStore(context);
		startSetup();
	}

	private synchronized boolean isReady() {
		return this.ready;
	}
	
	@Override
	protected final void onProductsUpdated(final Collection<String> productIds) {
		super.onProductsUpdated(productIds);
		synchronized (this) {
			this.ready = true;
			this.notifyAll();
		}
		TaskRunner.getInstance().execute(SaveInventoryTask.create(CachedBillingHelper.this));
		this.dispose();
	}

	/**
	 * A failed setup or load ends the waits in isPurchasedWhenReady; isPurchased keeps answering
	 * from PurchaseStore.
	 */
	@Override
	protected final void onFailure() {
		super.onFailure();
		synchronized (this) {
			this.failed = true;
			this.notifyAll();
		}
	}

	public final void recordPurchase(final String productId) {
		if (!isReady()) {
			return;
		}
		TaskRunner.getInstance().execute(SavePurchaseTask.create(CachedBillingHelper.this, productId));
	}

	@Override
	public final boolean isPurchased(final String productId) {
		final boolean result;
		if (!isReady()) {
			final boolean purchased;
			synchronized (this.purchaseStore) {
				if (this.purchaseStore.isInitialized()) {
					purchased = this.purchaseStore.isPurchased(productId);
					result = purchased;
				} else {
					result = this.defaultAllowed;
				}
			}
		} else {
			result = super.isPurchased(productId);
		}
		return result;
	}
	
	/**
	 * If the resource is not ready, waits until it is.
	 */
	public final boolean isPurchasedWhenReady(final String productId) {
		synchronized (this) {
			while (!isReady() && !this.failed) {
				// Interrupts are swallowed, so only ready or a failure ends this loop.
				try {
					this.wait();
				} catch (InterruptedException e) {
					// ignore 
				}
			}
		}
		// If failure came before ready, updateInventory never ran, so the map is empty and this
		// returns false; unlike isPurchased, it never falls back to the store.
		return super.isPurchased(productId);
	}

}
