/*
 * Wraps a BillingClient so that startSetup binds the billing service and, on success, queries the
 * inventory on a background thread, then keeps only the purchased items in an ordered map keyed by
 * SKU. The two listeners built in the constructor chain these steps: setupListener starts the
 * query and hands it inventoryListener, which then calls either updateInventory or onFailure.
 * Subclasses override getSkus and the hooks onProductsUpdated, onFailure and onRefreshStarted,
 * while getProduct and isPurchased read from the same map.
 */
package com.valnelin.iap;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.valnelin.iap.billing.BillingClient;
import com.valnelin.iap.billing.BillingClient$1;
import com.valnelin.iap.billing.BillingClient$2;
import com.valnelin.iap.billing.BillingClient$3;
import com.valnelin.iap.billing.IabResult;
import com.valnelin.iap.billing.Inventory;
import com.valnelin.iap.billing.Purchase;
import com.valnelin.utils.PlatformCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseBillingHelper {

	protected final BillingClient helper;
	private final WeakReference<Context> contextRef;
	
	/**
	 * Holds only purchased items, keyed by SKU; LinkedHashMap keeps the order in which
	 * updateInventory added them, so getProductIds lists them in that order.
	 */
	final Map<String, Purchase> products = new LinkedHashMap<String, Purchase>();
	public boolean refreshing;
	
	final BillingClient.SetupListener setupListener;
	final BillingClient.InventoryListener inventoryListener;

	public BaseBillingHelper(Context context, String base64EncodedPublicKey) {
		// A null key fails at once with NullPointerException, before any BillingClient is created.
		if (base64EncodedPublicKey == null) {
			throw new NullPointerException("PublicKey cannot be null!");
		}
		this.contextRef = new WeakReference<Context>(context);
		this.helper = new BillingClient(context, base64EncodedPublicKey);
		this.helper.checkNotDisposed();
		this.helper.debugLog = false;
		this.helper.debugTag = "";
		// setupListener reads inventoryListener only when setup finishes, so it can be built
		// before that field is assigned; both fields are set by the time the constructor returns.
		this.setupListener = new BillingClient.SetupListener() {
			@Override
			public final void onSetupFinished(final IabResult result) {
				if (result.isFailure()) {
					BaseBillingHelper.this.onFailure();
				} else {
					BaseBillingHelper.this.refreshing = true;
					final BillingClient client = BaseBillingHelper.this.helper;
					final List<String> skus = BaseBillingHelper.this.getSkus();
					final BillingClient.InventoryListener listener = BaseBillingHelper.this.inventoryListener;
					// new Handler() binds to the Looper of the thread running this callback, which
					// is where the inventory result arrives.
					final Handler handler = new Handler();
					client.checkNotDisposed();
					client.checkSetupDone("queryInventory");
					client.flagStartAsync("refresh inventory");
					// The inventory is queried on a background thread; the result is posted through the handler.
					new Thread(new BillingClient$3(client, skus, listener, handler)).start();
					BaseBillingHelper.this.onRefreshStarted();
				}
			}
		};
		this.inventoryListener = new BillingClient.InventoryListener() {
			@Override
			public final void onInventoryLoaded(final IabResult result, final Inventory inventory) {
				if (result.isFailure()) {
					BaseBillingHelper.this.onFailure();
				} else {
					BaseBillingHelper.this.updateInventory(inventory);
				}
			}
		};
	}

	public final Collection<String> getProductIds() {
		return Collections.unmodifiableCollection(this.products.keySet());
	}

	/**
	 * By default a null SKU list is passed to the inventory query; subclasses override this to
	 * name their SKUs.
	 */
	protected List<String> getSkus() {
		return null;
	}
	
	/**
	 * Starts looking for available products.
	 * <p>At the end of process {@link #onProductsUpdated(Collection)} will be called
	 */
	public final void startSetup() {
		final BillingClient client = this.helper;
		final BillingClient.SetupListener listener = this.setupListener;
		client.checkNotDisposed();
		// A second call on the same client throws, so setup runs at most once per instance.
		if (client.setupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}
		client.logDebug("Starting in-app billing setup.");
		client.serviceConnection = new BillingClient$1(client, listener);
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// Binding is tried only if the billing intent resolves; if it does not and the listener is
		// null, nothing reports back.
		if (PlatformCompat.getInstance().canResolveIntent(client.context, intent)) {
			client.context.bindService(intent, client.serviceConnection, Context.BIND_AUTO_CREATE);
		} else if (listener != null) {
			// No billing service available: report the setup failure asynchronously.
			new Handler().post(new BillingClient$2(client, listener));
		}
	}
	
	public final void dispose() {
		this.helper.dispose();
	}
	
	/**
	 * Keeps only the purchased items of the inventory.
	 */
	protected synchronized void updateInventory(final Inventory inventory) {
		// The map is cleared first, so a null inventory leaves no products, and onProductsUpdated
		// still receives an empty collection.
		this.products.clear();
		if (inventory != null) {
			// Iterates over a copy of the purchase values; a later purchase with the same SKU
			// replaces the earlier one but keeps the earlier one's position in the map.
			for (final Purchase p : new ArrayList<Purchase>(inventory.purchases.values())) {
				if (p != null && p.isPurchased()) {
					this.products.put(p.sku, p);
				}
			}
		}
		onProductsUpdated(this.getProductIds());
	}
	
	public boolean isPurchased(final String productId) {
		final Purchase p = getProduct(productId);
		return p != null && p.isPurchased(); 
	}
	
	public final Purchase getProduct(final String productId) {
		return this.products.get(productId);
	}

	protected void onProductsUpdated(final Collection<String> productIds) {
	}

	protected void onFailure() {
	}

	public void onRefreshStarted() {
	}

}
