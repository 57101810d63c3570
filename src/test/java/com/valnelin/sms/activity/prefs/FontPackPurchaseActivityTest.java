/*
 * Drives the font-pack shop and the font settings screen under Robolectric, using a local HTTP
 * server and a real TrueType file. The first test zips the font under a pack folder and points the
 * "fontPacksAddress" preference at the server. It waits for the licence check and the billing
 * refresh, then checks that a buy click ends in the purchase error. It then starts the download
 * directly and follows the same pack object from installed back to removed. The second test writes
 * the font into external storage, runs the scanner from the appearance section and finds the file
 * as the last font family.
 */
package com.valnelin.sms.activity.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.activity.message.SpinnerListAdapter;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.service.DownloadFontPackService;
import com.valnelin.sms.service.ExternalFontScannerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FontPackPurchaseActivityTest {

	/**
	 * Only the first test sets this; endProcess stops it when it is non-null, so a server never
	 * outlives the test that started it.
	 */
	private HttpServer server;

	/**
	 * Runs both before and after every test, so each test begins and ends with the server stopped
	 * and TestHost.endProcess called.
	 */
	@Before
	@After
	public void endProcess() {
		if (server != null) {
			server.stop(0);
		}
		TestHost.endProcess();
	}

	/** A TrueType font the machine has: one of those Robolectric's runtime ships. */
	private static byte[] font() throws Exception {
		// The font is read through the system class loader; if the resource were absent, in would
		// be null and readAllBytes would throw, failing the test during setup rather than at an
		// assertion.
		try (InputStream in = ClassLoader.getSystemResourceAsStream("fonts/AndroidClock.ttf")) {
			return in.readAllBytes();
		}
	}

	/** Without a purchase the licence check leaves every pack disabled. */
	private static void awaitLicenceCheck(FontPackManager packs) throws Exception {
		// Only fontpack_five is watched, as the sign that the check has run before any pack flag
		// is read.
		TestHost.await(() -> !packs.getFontPack("fontpack_five").enabled);
	}

	@Test
	public void packsAreSoldUnpaidAndAPackDownloadedFromTheLocalServerIsInstalledThenDeleted() throws Exception {
		final ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// The entry path puts Clock.ttf inside a fontpack_one folder, which is where the
			// assertion after the download looks for it under the font-packs directory.
			out.putNextEntry(new ZipEntry("fontpack_one/Clock.ttf"));
			out.write(font());
		}
		server = TestHost.serve("/packs/fontpack_one.zip", zip.toByteArray(), null);
		// commit writes the address synchronously, so it is stored before the shop screen is built
		// below.
		AppPreferences.getInstance().getPreferences("Preferences").edit()
				.putString("fontPacksAddress", TestHost.address(server, "/packs/")).commit();
		TestHost.installStore();

		final FontPackPurchaseActivity shop = Robolectric.buildActivity(FontPackPurchaseActivity.class).setup().get();
		awaitLicenceCheck(shop.fontPackManager);
		// Both waits finish before the list is read, so the buy button is checked only after the
		// licence and billing state have settled.
		TestHost.await(() -> shop.billing.refreshing);
		final ListView list = (ListView) shop.findViewById(R.id.listView);
		assertEquals(5, list.getAdapter().getCount());
		// Row 0 is built with a null convertView, so the adapter inflates a fresh row whose button
		// label can be read.
		final Button buy = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.button_purchase);
		assertEquals(shop.getString(R.string.menu_purchase_buy), buy.getText().toString());
		buy.performClick();
		// Idling the main looper runs the work the click posted, so the error dialog exists before
		// its message is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shop.getString(com.valnelin.R.string.purchase_error), TestHost.dialogMessage());
		// This one FontPackInfo object is kept and polled below, so its installed flag is expected
		// to change in place rather than through a new object.
		final FontPackManager.FontPackInfo pack = shop.fontPackManager.getFontPack("fontpack_one");
		assertFalse(pack.installed);

		// The download a purchase starts; no purchase can be made here, so the screen is asked directly.
		shop.startDownload("fontpack_one");
		// The wait also names DownloadFontPackService, the service that carries out the download.
		TestHost.await(() -> pack.installed, DownloadFontPackService.class);
		final File folder = new File(StorageDirs.getFontPacksDir(shop), "fontpack_one");
		assertTrue(new File(folder, "Clock.ttf").isFile());
		// A finished download sets the shop's result to RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(shop).getResultCode());

		// With no purchase behind it, the refresh removes the pack: installed turns false and its
		// folder is deleted from storage.
		pack.refreshInstalled(shop);
		TestHost.await(() -> !pack.installed);
		assertFalse(folder.exists());
	}

	@Test
	public void fontsScannedOnTheStorageAreListedForTheFontSettings() throws Exception {
		final File font = new File(Environment.getExternalStorageDirectory(), "Fonts/Clock.ttf");
		// mkdirs creates the Fonts folder first, so Files.write has a parent directory to write
		// into.
		font.getParentFile().mkdirs();
		Files.write(font.toPath(), font());
		shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
		// EXTRA_SHOW_FRAGMENT together with EXTRA_NO_HEADERS opens the appearance section
		// directly, which makes it the first fragment in the fragment manager.
		final Intent intent = new Intent(TestHost.app(), MessagePreferencesActivity.class)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MessagePreferencesActivity.PrefAppearanceFragment.class.getName())
				.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
		final MessagePreferencesActivity settings = Robolectric.buildActivity(MessagePreferencesActivity.class, intent).setup().get();
		awaitLicenceCheck(settings.fontRepository);
		final PreferenceFragment appearance = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);

		// The click opens a confirmation dialog; idling the looper shows it, and its positive
		// button starts the scan.
		appearance.findPreference("externalFontsScanner").performClick(appearance.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// isScanning is a static flag on the service; the wait ends when it turns false.
		TestHost.await(() -> !ExternalFontScannerService.isScanning, ExternalFontScannerService.class);

		// The summary uses the plural for quantity 1 with 1 as its argument, so exactly one font
		// must have been found.
		assertEquals(settings.getResources().getQuantityString(R.plurals.pref_scan_font_summary, 1, 1),
				appearance.findPreference("externalFontsScanner").getSummary().toString());
		final SpinnerListAdapter.FontFamilyAdapter families = new SpinnerListAdapter.FontFamilyAdapter(settings);
		// A new family adapter is built after the scan; its last entry's value is the full path of
		// the scanned file.
		assertEquals(font.getPath(), families.getFamilyValue(families.getItemCount() - 1));
	}
}
