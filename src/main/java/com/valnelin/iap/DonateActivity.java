/*
 * Dialog-style activity that lists the donation products and lets the user buy one. onCreate sets
 * up the views and starts billing setup. DonateBilling fills the list from the returned inventory,
 * and DonationAdapter renders it. Tapping an item either buys it or, if it is already owned,
 * consumes it first and buys it again once consumption succeeds. A successful purchase sets the
 * activity result, thanks the user, and closes the activity a second later.
 */
package com.valnelin.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valnelin.R;
import com.valnelin.app.FullWidthAppCompatDialog;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.iap.billing.Inventory;
import com.valnelin.iap.billing.Purchase;
import com.valnelin.iap.billing.SkuDetails;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.utils.DelayedTask;
import com.valnelin.views.list.SmartListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public final class DonateActivity extends FullWidthAppCompatDialog implements DonationProducts {
    /**
     * Removes whitespace followed by parenthesised text from product titles, e.g. "Small tip
     * (Example)" becomes "Small tip". Because the match is greedy, "A (x) B (y)" becomes "A".
     */
    private final Pattern suffixPattern = Pattern.compile("\\s+\\(.*\\)");

    /**
     * Package-visible so the adapter and DonateBilling can show and hide it around a consume.
     */
    ProgressBar progressBar;
    private SmartListView listView;
    DonateBilling billing;

    @Override
    protected final void onCreate(Bundle savedState) {
        // Window features must be requested before the content view is set, so this runs before
        // setContentView.
        supportRequestWindowFeature(1);

        super.onCreate(savedState);

        setContentView(R.layout.donate_dialog);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);

        // Assumes an action bar exists, either from the toolbar or from the theme, or this call
        // throws.
        getSupportActionBar().setTitle(getString(R.string.donation_title) + " " + getString(R.string.app_name));

        listView = findViewById(R.id.listView);
        listView.setEmptyView(findViewById(R.id.emptyView));

        progressBar = findViewById(R.id.consumeProgress);

        // Default result, so leaving without a completed purchase reports cancellation.
        setResult(Activity.RESULT_CANCELED);

        // Setup runs once here; dispose in onDestroy releases the billing client.
        billing = new DonateBilling(this, getIntent().getStringExtra("com.valnelin.iap.DonateActivity.EXTRA_PUB_KEY"));
        billing.startSetup();
    }

    @Override
    protected final boolean isWidthMatchParent() {
        return true;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.donate_menu, menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int itemId = item.getItemId();
        if (itemId == R.id.menu_info) {
            StyledDialogBuilder.messageDialog(this)
                    .setTitleIcon(0)
                    .setTitleRes(R.string.donation_title)
                    .setMessageRes(R.string.donate_info_text)
                    .show2();
            result = true;
        } else if (itemId == R.id.menu_close) {
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Purchase results come back through here, so billing sees them first and only unhandled
        // results reach super.
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected final void onDestroy() {
        // Disposed before super.onDestroy while the activity is still intact.
        billing.dispose();
        super.onDestroy();
    }

    /**
     * Connects the billing callbacks to this activity's list, progress bar and result.
     */
    final class DonateBilling extends DonationBilling {

        DonateBilling(Activity activity, String pubKey) {
            super(activity, pubKey);
        }

        @Override
        protected final void onFailure() {
            super.onFailure();
            // The positive button finishes the activity, since nothing can be bought without
            // billing.
            billingNotSupported()
                    .setPositiveListener(new FinishOnDismiss(this))
                    .show2();
        }

        @Override
        protected final List<String> getSkus() {
            return Arrays.asList(skus);
        }

        @Override
        protected final void updateInventory(Inventory inventory) {
            // Called first so the base class can record the inventory before the list is rebuilt.
            super.updateInventory(inventory);

            DonationAdapter donations = new DonationAdapter();
            // The list follows the order of skus, and any sku missing from the inventory is
            // skipped.
            for (String sku : skus) {
                SkuDetails skuDetails = inventory.skuMap.get(sku);
                if (skuDetails != null)
                    donations.items.add(donations.new DonationItem(
                            skuDetails.productId,
                            skuDetails.title,
                            skuDetails.description,
                            skuDetails.price
                    ));
            }
            // A new adapter is attached each time the inventory is updated.
            listView.attachAdapter(donations);
        }

        @Override
        public final void onPurchaseSuccess(String sku) {
            super.onPurchaseSuccess(sku);

            // Result code 10 carries the purchased sku in the DONATION_TYPE extra.
            setResult(10, new Intent().putExtra("com.valnelin.iap.DONATION_TYPE", sku));

            Toast toast = Toast.makeText(activity, R.string.donate_thanks, Toast.LENGTH_LONG);
            toast.setGravity(17, 0, 0);
            toast.show();

            // Finishes after 1000 ms, leaving the toast visible as the activity closes.
            DelayedTask.postDelayed(FinishActivityRunnable.create(DonateActivity.this), 1000L);
        }


        @Override
        protected final void onItemRemoved(String sku) {
            // Reached only after a successful consume; the progress bar shown by the click handler
            // is hidden here.
            super.onItemRemoved(sku);

            progressBar.setVisibility(View.GONE);

            // Buys the same sku again, completing the consume-then-rebuy path for an owned
            // donation.
            purchase(sku);
        }
    }


    /**
     * Holds views for both row layouts. findViewById returns null for ids a layout lacks, so only
     * the fields matching the view type are usable.
     */
    static final class ItemViewHolder extends BaseListAdapter.ItemHolder {
        final TextView title;
        final TextView description;
        final TextView value;
        final TextView fallbackText;

        ItemViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            value = view.findViewById(R.id.value);
            fallbackText = view.findViewById(android.R.id.text1);
        }
    }

    /**
     * Shows one row per donation item. With no items it shows a single placeholder row instead,
     * using view type 1 and count 1.
     */
    private final class DonationAdapter extends BaseListAdapter {
        final List<DonationItem> items = new ArrayList<>();

        @Override
        public final ItemHolder createViewHolder(ViewGroup parent, int viewType) {
            // View type 0 uses the donation row layout; type 1 uses the platform single-text
            // layout for the placeholder.
            View view = getLayoutInflater().inflate(
                    viewType == 0 // normal item
                            ? R.layout.donate_item : android.R.layout.simple_list_item_1, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public final void onBindViewHolder(ItemHolder holder, int position) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            DonationItem item = getItem2(position);

            // item is null only when items is empty, which is also when view type 1 was used, so
            // the fallback text view exists in that branch.
            if (item != null) {
                itemHolder.itemView.setEnabled(true);

                itemHolder.title.setText(item.title);
                itemHolder.description.setText(item.description);
                itemHolder.value.setText(item.price);

            } else {
                // Disables the text so the placeholder looks inactive.
                itemHolder.fallbackText.setEnabled(false);
                itemHolder.fallbackText.setText(R.string.donation_empty);
            }
        }

        @Override
        public final Object getItem(int position) {
            return getItem2(position);
        }

        @Override
        protected final void onItemClick2(View view, int position) {
            DonateActivity activity = DonateActivity.this;
            DonationItem item = getItem2(position);
            String sku = item.sku;

            Purchase purchase = activity.billing.getProduct(sku);
            // An already purchased item is consumed first; DonateBilling.onItemRemoved then buys
            // it again.
            if (purchase != null && purchase.isPurchased()) {
                activity.progressBar.setVisibility(View.VISIBLE);
                activity.billing.consume(purchase);

            } else {
                // Any item not owned, or not marked purchased, goes straight to the purchase flow.
                activity.billing.purchase(sku);
            }
        }

        @Override
        public final int getItemViewType(int position) {
            return items.isEmpty() ? 1 : 0;
        }

        @Override
        public final int getItemCount() {
            // Never returns zero, so the placeholder row always appears when there are no items.
            return items.isEmpty() ? 1 : items.size();
        }

        private DonationItem getItem2(int position) {
            return items.isEmpty() ? null : items.get(position);
        }


        /**
         * Holds the display values for one sku; the title is cleaned with suffixPattern when the
         * item is built.
         */
        private final class DonationItem {
            String sku;
            CharSequence title;
            CharSequence description;
            CharSequence price;

            private DonationItem(String sku, CharSequence title, CharSequence description, CharSequence price) {
                this.sku = sku;
                this.title = suffixPattern.matcher(title).replaceAll("");
                this.description = description;
                this.price = price;
            }
        }

    }

}
