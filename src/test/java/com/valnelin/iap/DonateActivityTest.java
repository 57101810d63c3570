/*
 * Runs DonateActivity twice: once with TestHost.installStore supplying a billing store, and once
 * without it. With the store, the list fills with five priced products, and tapping one ends in
 * the purchase error dialog and RESULT_CANCELED. Without the store, a billing-not-supported dialog
 * appears. Both tests end by asking a fresh CachedBillingHelper, built with the same key, whether
 * the product is owned.
 */
package com.valnelin.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valnelin.R;
import com.valnelin.sms.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    // Any key does: the store stand-in hands out no purchase to verify against it.
    private static final String KEY = "test-key";
    /**
     * Robolectric's application, used both for the intent and for the billing helper.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storeListsPricedProductsAndPurchaseEndsUnpaid() throws Exception {
        // Installed before the activity starts; the second test leaves it out.
        TestHost.installStore();

        DonateActivity activity = start();
        ListView list = activity.findViewById(R.id.listView);
        // The adapter is set only after the products load, so the test polls until it exists.
        TestHost.await(() -> list.getAdapter() != null);
        // Five products. Row 0 shows its SKU as the title and its formatted price as the value.
        assertEquals(5, list.getAdapter().getCount());
        View tiny = list.getAdapter().getView(0, null, list);
        assertEquals("donate.tiny", ((TextView) tiny.findViewById(R.id.title)).getText().toString());
        assertEquals("$0.99", ((TextView) tiny.findViewById(R.id.value)).getText().toString());

        // Tapping the first product starts a purchase that fails; idling lets the error dialog
        // show.
        list.performItemClick(tiny, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.purchase_error), TestHost.dialogMessage());
        // With nothing bought, the activity reports a cancelled result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertFalse(purchasedWhenReady("donate.tiny"));
    }

    @Test
    public void withoutStoreBillingIsNotSupported() throws Exception {
        DonateActivity activity = start();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.billing_not_supported_message), TestHost.dialogMessage());
        assertFalse(purchasedWhenReady("donate.tiny"));
    }

    private DonateActivity start() {
        Intent intent = new Intent(app, DonateActivity.class)
                .putExtra("com.valnelin.iap.DonateActivity.EXTRA_PUB_KEY", KEY);
        return Robolectric.buildActivity(DonateActivity.class, intent).setup().get();
    }

    /**
     * The query runs on its own thread while TestHost.await polls on the test thread until the
     * task is done. get then returns the answer and fails if it takes more than a second.
     */
    private boolean purchasedWhenReady(String sku) throws Exception {
        CachedBillingHelper helper = new CachedBillingHelper(app, KEY);
        FutureTask<Boolean> purchased = new FutureTask<>(() -> helper.isPurchasedWhenReady(sku));
        new Thread(purchased).start();
        TestHost.await(purchased::isDone);
        return purchased.get(1, TimeUnit.SECONDS);
    }
}
