/*
 * Robolectric tests for SmartSMSCheckerService's housekeeping run. Each test prepares the
 * installed packages, files, database, preferences or providers, then runs the service's handler
 * through check(). It then asserts only visible results: notifications, deleted files, purged
 * rows, a toast, the stored APN and requests made to a local HTTP server. TestHost.newProcess()
 * runs before every test so that state left by one test does not reach the next. All setup has to
 * come before check(), because the handler reads that state while it runs.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.app.wifi.ApnManager;
import com.sun.net.httpserver.HttpServer;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SmartSMSCheckerServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    /** The carrier's current access point, as the host's telephony provider gives it. */
    private static void carrierApn() {
        // Registers a provider for the "telephony" authority that answers every query with one
        // fixed row. The five values fill the caller's projection in order, and MatrixCursor
        // rejects a row whose length differs from the column count, so the query must ask for
        // exactly five columns. The second value is the one the test later expects as the loaded
        // mmsc.
        ShadowContentResolver.registerProviderInternal("telephony", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                final MatrixCursor apn = new MatrixCursor(projection);
                apn.addRow(new Object[] {"Carrier MMS", "http://mmsc.carrier.invalid/", "80", "10.0.0.1", "default,mms"});
                return apn;
            }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String selection, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
    }

    /** Runs the service once on a worker thread, as its IntentService does. */
    private static void check() throws Exception {
        final Intent intent = new Intent(TestHost.app(), SmartSMSCheckerService.class);
        final SmartSMSCheckerService service = Robolectric.buildIntentService(SmartSMSCheckerService.class, intent).create().get();
        // The handler is called directly on a separate thread and joined, so all of its work ends
        // before any assertion. Idling the main looper afterwards runs whatever the handler posted
        // to it, such as the toast.
        final Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void housekeepingNoticesPurgesAndRefreshes() throws Exception {
        final ShadowPackageManager packages = shadowOf(TestHost.app().getPackageManager());
        // Adds an activity with a MAIN/LAUNCHER filter for the free package, so the package looks
        // installed with a launchable entry. The service answers this with notification 17.
        final ComponentName free = new ComponentName("com.valnelin.sms.free", "com.valnelin.sms.free.Main");
        packages.addActivityIfNotPresent(free);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(free, launcher);

        // Both files are created empty before the run and must be gone after it.
        final File acra = new File(TestHost.app().getFilesDir(), "ACRA-INSTALLATION");
        final File oldPrefs = new File(StorageDirs.getSharedPrefsDir(TestHost.app()), "com.valnelin.sms_preferences.xml");
        acra.createNewFile();
        oldPrefs.createNewFile();

        // Dated 40 days back (40 × 86,400,000 ms) and moved to folder -1 by the next statement.
        // The expected row count of zero shows that a message of this age in that folder is
        // purged.
        final SmsItem old = TestHost.saveSms("+15550000111", "Long gone", System.currentTimeMillis() - 40L * 86400000L, 1, false);
        TestHost.store().getDatabase().execSQL("UPDATE Message SET folder=-1 WHERE _id=?", new Object[] {old.rowId});
        carrierApn();

        check();

        assertEquals("The free version is still installed. Tap to uninstall it.",
                TestHost.notifications().getNotification(17).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(acra.exists() || oldPrefs.exists());
        assertEquals(0, TestHost.count("SELECT COUNT(*) FROM Message"));
        assertEquals("Old messages were removed from the trash", ShadowToast.getTextOfLatestToast());
        // The mmsc comes from the second value of the fake provider's row, so the service must
        // have copied the carrier APN into the app's default.
        assertEquals("http://mmsc.carrier.invalid/", ApnManager.loadDefault(TestHost.app()).mmsc);
    }

    @Test
    public void aFreshInstallNoticesAnUpdateAndFetchesOnceAWeek() throws Exception {
        final List<String> requests = new ArrayList<>();
        // The server answers the properties path with a "[pro]" section and records each request
        // path in requests, so the number of fetches can be counted.
        final HttpServer server = TestHost.serve("/SmartSMS/smartsms.properties",
                "[pro]\nrev=42\nver=4.2\n".getBytes("UTF-8"), requests);
        AppPreferences.getInstance().getPreferences("Preferences").edit()
                .putString("updatesAddress", TestHost.address(server, "/")).commit();
        // Precondition: no shared_prefs directory exists next to the files directory yet, which is
        // the fresh-install state the test name refers to.
        assertFalse(new File(TestHost.app().getFilesDir().getParentFile(), "shared_prefs").exists());

        // Two runs back to back, but the final assertion expects one request, so the second run
        // must skip the fetch made so soon after the first.
        check();
        check();
        server.stop(0);

        // Notification 21 carries the ver value, 4.2, from the served properties.
        assertEquals("Version 4.2 is available",
                TestHost.notifications().getNotification(21).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(1, requests.size());
    }
}
