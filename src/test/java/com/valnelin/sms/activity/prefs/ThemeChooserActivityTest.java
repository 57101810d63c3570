/*
 * Runs the theme chooser against a local HTTP server that answers every preview path with one 8x16
 * PNG and records each path requested. start serves the image, points "previewsAddress" at the
 * server and builds the chooser. page moves the pager to one position and waits until both loading
 * indicators on that page are gone. The first test follows a free theme through fetched and cached
 * previews, opening one, a refresh and applying it, then checks the next conversation list uses
 * that theme. The second shows a paid theme refused while the saved theme stays theme_flat.
 */
package com.valnelin.sms.activity.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.core.ConversationListActivity;
import com.valnelin.sms.activity.core.ConversationListActivityTest;
import com.valnelin.sms.activity.support.ImagePreviewActivity;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class ThemeChooserActivityTest {

	/**
	 * The server records request paths on its own threads while the test thread reads them, so a
	 * copy-on-write list keeps the reads consistent.
	 */
	private final List<String> requests = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Before
	@After
	public void endProcess() {
		if (server != null) {
			server.stop(0);
		}
		TestHost.endProcess();
	}

	/** The chooser, its previews served as PNGs from 127.0.0.1 at the address the setting gives. */
	private ThemeChooserActivity start() throws Exception {
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The bitmap is 8 wide and 16 tall, so a preview decoded from it has a height of twice its
		// width, which the first test asserts.
		Bitmap.createBitmap(8, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server = TestHost.serve("/previews/", png.toByteArray(), requests);
		AppPreferences.getInstance().getPreferences("Preferences").edit()
				.putString("previewsAddress", TestHost.address(server, "/previews/")).commit();
		return Robolectric.buildActivity(ThemeChooserActivity.class).setup().get();
	}

	private static View page(ThemeChooserActivity chooser, int position) throws Exception {
		chooser.viewPager.setCurrentItem(position, false);
		// Pages are found by a tag equal to their position; the wait needs the page to exist and
		// both loading1 and loading2 to be GONE.
		TestHost.await(() -> chooser.viewPager.findViewWithTag(position) != null
				&& chooser.viewPager.findViewWithTag(position).findViewById(R.id.loading1).getVisibility() == View.GONE
				&& chooser.viewPager.findViewWithTag(position).findViewById(R.id.loading2).getVisibility() == View.GONE);
		return chooser.viewPager.findViewWithTag(position);
	}

	@Test
	public void previewsAreFetchedCachedAndOpenedAndAFreeThemeAppliedIsUsedByTheNextScreen() throws Exception {
		final ThemeChooserActivity chooser = start();
		// The pager holds eight themes, and position 2 is titled "Dark".
		assertEquals(8, chooser.viewPager.getAdapter().getCount());
		assertEquals("Dark", chooser.viewPager.getAdapter().getPageTitle(2));
		final View dark = page(chooser, 2);
		// The first dark preview is fetched from the server, and the second is stored in the
		// previews directory.
		assertTrue(requests.contains("/previews/preview_theme_dark_1.png"));
		final File cached = new File(StorageDirs.getPreviewsDir(chooser), "preview_theme_dark_2.png");
		assertTrue(cached.exists());
		final ImageView preview = (ImageView) dark.findViewById(R.id.preview2);
		final Bitmap shown = ((BitmapDrawable) preview.getDrawable()).getBitmap();
		// The displayed bitmap keeps the 8x16 proportion, so its height is twice its width.
		assertEquals(2 * shown.getWidth(), shown.getHeight());

		preview.performClick();
		final Intent opened = shadowOf(chooser).getNextStartedActivity();
		assertEquals(ImagePreviewActivity.class.getName(), opened.getComponent().getClassName());
		// Clicking the preview opens ImagePreviewActivity on the file URI of the cached image.
		assertEquals(Uri.fromFile(cached), opened.getData());

		shadowOf(chooser).clickMenuItem(R.id.menu_refresh);
		// Refresh fetches the second dark preview again, so its path is recorded twice.
		TestHost.await(() -> Collections.frequency(requests, "/previews/preview_theme_dark_2.png") == 2);

		shadowOf(chooser).clickMenuItem(R.id.menu_apply);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chooser.getString(R.string.pref_ask_reset_theme), TestHost.dialogMessage());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(chooser.isFinishing());
		assertEquals(2, shadowOf(chooser).getResultCode());

		final ConversationListActivity next = ConversationListActivityTest.start();
		// getThemeResId is called reflectively on a fresh conversation list to see which theme it
		// uses.
		assertEquals(R.style.theme_dark, (int) ReflectionHelpers.callInstanceMethod(next, "getThemeResId"));
	}

	@Test
	public void aPaidThemeIsNotAppliedAndItsPurchaseEndsUnpaid() throws Exception {
		TestHost.installStore();
		final ThemeChooserActivity chooser = start();
		page(chooser, 3);
		// Page 3 is a paid theme; the billing refresh must be done before apply, so the refusal
		// comes from the store state.
		TestHost.await(() -> chooser.billing.refreshing);
		shadowOf(chooser).clickMenuItem(R.id.menu_apply);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(chooser.getString(com.valnelin.R.string.purchase_error), TestHost.dialogMessage());
		// The refused apply leaves the stored theme at theme_flat, the result at RESULT_CANCELED,
		// and the theme getter at theme_flat's style.
		assertEquals("theme_flat", AppPreferences.getInstance().getPreferences("Preferences").readString("activityTheme"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
		assertEquals(R.style.theme_flat, AppPreferences.getInstance().getActivityTheme());
	}
}
