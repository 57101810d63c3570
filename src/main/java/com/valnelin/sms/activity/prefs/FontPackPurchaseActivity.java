/*
 * Lists the available font packs, each with one button that buys, downloads or deletes it,
 * depending on billing and install state. Purchases go through a DonationBilling subclass, and
 * every billing callback redraws the list. Downloads go through DownloadFontPackService.
 * pendingPacks records the packs whose download started here, so their rows show as installed
 * until the install-changed broadcast clears the set. The activity result starts as
 * RESULT_CANCELED and becomes RESULT_OK once a download starts or a delete is tapped.
 */
package com.valnelin.sms.activity.prefs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.iap.DonationBilling;
import com.valnelin.sms.R;
import com.valnelin.sms.SmartSMSApplication;
import com.valnelin.sms.activity.core.ThemedBaseActivity;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.service.DownloadFontPackService;
import com.valnelin.sms.util.MessageUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FontPackPurchaseActivity
		extends ThemedBaseActivity {

	BroadcastReceiver installReceiver;
	FontPackManager fontPackManager;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The manager and billing must exist before the adapter is built. Its field initializer
		// reads fontPackManager, and getView reads billing.
		fontPackManager = FontPackManager.getInstance(this);

		billing = new BillingListener(this);
		billing.startSetup();

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontpacks);
		pendingPacks.clear();

		final ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter = new FontPackAdapter());

		setResult(RESULT_CANCELED);

		// When the install-changed broadcast arrives, the real installed flags take over from the
		// pending set, so the set is emptied and the rows are redrawn.
		installReceiver = new BroadcastReceiver() {
			@Override
			public final void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if ("com.valnelin.sms.ACTION_INSTALLED_FONT_PACK_CHANGED".equals(action)) {
					pendingPacks.clear();
					adapter.notifyDataSetChanged();
				}
			}
		};

		// The receiver registered here is unregistered in onDestroy.
		MessageUtils.registerReceiverWithFilter(this, installReceiver,
				new IntentFilter("com.valnelin.sms.ACTION_INSTALLED_FONT_PACK_CHANGED"));
	}

	@Override
	protected void onDestroy() {
		billing.dispose();
		MessageUtils.unregisterReceiver(this, installReceiver);
		super.onDestroy();
	}

	Set<String> pendingPacks = new HashSet<String>();

	/**
	 * Nothing happens for an unknown or already installed pack, and then the result stays
	 * unchanged. Adding the pack to pendingPacks makes its row render as installed at once.
	 */
	final void startDownload(final String folderName) {
		final FontPackManager.FontPackInfo fontPack = fontPackManager.getFontPack(folderName);
		if (fontPack != null && !fontPack.installed) {
			DownloadFontPackService.startDownload(this, folderName);
			pendingPacks.add(folderName);

			setResult(RESULT_OK);
		}
	}

	DonationBilling billing;
	FontPackAdapter adapter;

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Billing gets the first chance at every activity result; only results it does not handle
		// reach super.
		if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	final class BillingListener
			extends DonationBilling {

		BillingListener(final Activity activity) {
			super(activity, SmartSMSApplication.encodedConfig);
		}

		/**
		 * Each callback calls super first and then redraws, so the buttons reflect the updated
		 * billing state.
		 */
		@Override
		public final void onRefreshStarted() {
			super.onRefreshStarted();
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onPurchaseAccepted() {
			super.onPurchaseAccepted();
			adapter.notifyDataSetChanged();
		}

		@Override
		protected final void onProductsUpdated(final Collection<String> products) {
			super.onProductsUpdated(products);
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onPurchaseSuccess(final String productId) {
			// The product id doubles as the folder name, as purchase(folderName) shows. The
			// download starts before the purchase is recorded.
			super.onPurchaseSuccess(productId);

			// A toast is shown, then the download starts, then the purchase is recorded with
			// iapManager.
			Toast.makeText(activity, R.string.purchase_ok, Toast.LENGTH_SHORT).show();
			startDownload(productId);
			SmartSMSApplication.getInstance().iapManager.recordPurchase(productId);
			adapter.notifyDataSetChanged();
		}

		@Override
		public final void onRetry() {
			super.onRetry();
			adapter.notifyDataSetChanged();
		}
	}

	final class FontPackAdapter
			extends BaseAdapter {

		/**
		 * The pack array is read once when the adapter is built. Redraws reuse it and only pick up
		 * per-pack fields and billing state.
		 */
		FontPackManager.FontPackInfo[] packs = fontPackManager.getFontPacks();

		@Override
		public final Object getItem(final int position) {
			return packs[position];
		}

		@Override
		public final int getCount() {
			return packs.length;
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}

		@Override
		public final View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.view_fontpack_item, parent, false);
			}

			final FontPackManager.FontPackInfo fontPack = packs[position];
			((TextView) convertView.findViewById(R.id.textView1)).setText(fontPack.name);
			((TextView) convertView.findViewById(R.id.textView2)).setText(fontPack.info);

			final Button button = (Button) convertView.findViewById(R.id.button_purchase);

			final String folderName = fontPack.folderName;
			// A pack counts as purchased if billing reports it or the unlock check passes. It
			// counts as installed if its flag is set or its download is pending here.
			final boolean purchased = billing.isPurchased(folderName) || MessageUtils.isThemeUnlocked(FontPackPurchaseActivity.this, folderName);
			final boolean installed = fontPack.installed || pendingPacks.contains(folderName);

			// The buy button is enabled only while billing.refreshing is true.
			final boolean available = billing.refreshing;

			// Purchased and installed gives a delete button. Purchased but not installed gives a
			// download button, disabled while the download is pending. Not purchased gives a buy
			// button.
			if (purchased) {
				if (installed) {
					// delete
					button.setText(R.string.menu_delete);
					button.setEnabled(true);
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							// Every click handler disables its button first, blocking repeat taps
							// until the next redraw resets it.
							button.setEnabled(false);
							pendingPacks.remove(folderName);
							fontPackManager.getFontPack(folderName).refreshInstalled(FontPackPurchaseActivity.this);
							setResult(RESULT_OK);
						}
					});
				} else {
					// download
					button.setText(R.string.menu_purchase_download);
					button.setEnabled(!pendingPacks.contains(folderName));
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							button.setEnabled(false);
							startDownload(folderName);
						}
					});
				}
			} else {
				// buy
				button.setText(R.string.menu_purchase_buy);
				button.setEnabled(available);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public final void onClick(final View v) {
						button.setEnabled(false);
						// folderName is passed as the product id; onPurchaseSuccess later
						// downloads by that same id.
						billing.purchase(folderName);
					}
				});
			}

			return convertView;
		}
	}
}
