/*
 * Checks the support screens (about, FAQ, statistics, space management and the widget lock toggle)
 * under Robolectric. start grants contact and SMS permissions, builds the activity and idles the
 * main looper. store saves count SMS of one type from one address, each dated an hour ago. The
 * statistics test reads each tab's pie chart through the activity's fragment references and waits
 * on AsyncExecutorService work. The remaining tests press buttons or deliver activity results and
 * check storage through files and reopened preferences.
 */
package com.valnelin.sms.activity.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.valnelin.sms.R;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.views.PieChart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

	@Before
	@After
	public void endProcess() {
		TestHost.endProcess();
	}

	private static <T extends Activity> T start(Class<T> type) {
		shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_SMS);
		final T activity = Robolectric.buildActivity(type).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static void store(String address, int type, int count) {
		for (int i = 0; i < count; i++) {
			// Each message is dated an hour before now, so it counts in the default period but
			// falls before a start date of tomorrow.
			TestHost.saveSms(address, "Message " + i, System.currentTimeMillis() - 3600000, type, false);
		}
	}

	private static PieChart chart(StatisticsActivity activity, int tab) {
		// fragmentRefs holds one reference per tab; get() returns that tab's fragment, whose chart
		// is read directly.
		return ((StatisticsActivity.StatisticsFragment) activity.fragmentRefs[tab].get()).chart;
	}

	@Test
	public void aboutShowsTheVersion() {
		final AboutActivity about = start(AboutActivity.class);
		// The action bar title joins the app name with " ver. 1.0".
		assertEquals(about.getString(R.string.app_name) + " ver. 1.0", about.getSupportActionBar().getTitle().toString());
	}

	@Test
	public void faqOfflineShowsTheOfflineText() {
		// Setting no active network makes the FAQ load the not-connected text through
		// loadDataWithBaseURL instead of a page.
		shadowOf((ConnectivityManager) TestHost.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		final FaqActivity faq = start(FaqActivity.class);
		final WebView web = (WebView) faq.findViewById(R.id.web);
		assertEquals(faq.getString(R.string.not_connected), shadowOf(web).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void statisticsChartTheCountsPerContactAndNoneForAnEmptyPeriod() throws Exception {
		store("+15550001111", 1, 3);
		store("+15550001111", 2, 2);
		store("+15550002222", 2, 1);
		final StatisticsActivity statistics = start(StatisticsActivity.class);
		// Tab 1 charts the type 1 messages: three from one address make one slice with a total of
		// 3.
		TestHost.await(() -> chart(statistics, 1).slices.size() == 1, AsyncExecutorService.class);
		assertEquals(3f, chart(statistics, 1).totalValue, 0);
		final PieChart sent = chart(statistics, 0);
		// Tab 0 charts type 2 messages: 2 from one address and 1 from the other, with the larger
		// slice first.
		assertEquals(2, sent.slices.size());
		assertEquals(2f, sent.slices.get(0).value, 0);
		assertEquals(1f, sent.slices.get(1).value, 0);

		shadowOf(statistics).clickMenuItem(R.id.menu_stat_from);
		shadowOf(Looper.getMainLooper()).idle();
		// The start date is moved to tomorrow; every stored message is an hour old, so both charts
		// end up with no slices.
		final Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) ShadowDialog.getLatestDialog().findViewById(R.id.datePicker)).updateDate(
				tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		// The date dialog's own dialogPositive view is clicked to apply the date.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialogPositive).performClick();
		TestHost.await(() -> chart(statistics, 0).slices.isEmpty(), AsyncExecutorService.class);
		assertTrue(chart(statistics, 1).slices.isEmpty());
	}

	@Test
	public void clearingTheCacheAndTheMessagesDeletesOnlyThose() {
		store("+15550001111", 1, 1);
		// The file is never written; only its parent, the cache directory, has to exist, and
		// clearing the cache removes that whole directory.
		final File cached = new File(TestHost.app().getCacheDir(), "preview.png");
		assertTrue(cached.getParentFile().mkdirs() || cached.getParentFile().isDirectory());
		final ManageSpaceActivity manage = start(ManageSpaceActivity.class);
		manage.findViewById(R.id.clearCache).performClick();
		assertFalse(cached.getParentFile().exists());

		manage.findViewById(R.id.clearMessages).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Clearing messages deletes content.db but keeps smartsms.db, and the used-space label
		// then reads "0 B".
		assertFalse(TestHost.app().getDatabasePath("content.db").exists());
		assertTrue(TestHost.app().getDatabasePath("smartsms.db").exists());
		assertEquals(manage.getString(R.string.used_space, "0 B"), ((TextView) manage.findViewById(R.id.messagesUsedSpace)).getText().toString());
	}

	@Test
	public void theWidgetToggleTurnsTheLockOnOnceThePinIsSet() {
		final SetUnlockFromWidgetActivity toggle = start(SetUnlockFromWidgetActivity.class);
		// The toggle starts the locker as it is created; the reply with a PIN turns on
		// lockActivityWithPassword, stores the PIN and finishes the toggle.
		final Intent lock = shadowOf(toggle).getNextStartedActivityForResult().intent;
		shadowOf(toggle).receiveResult(lock, Activity.RESULT_OK, new Intent().putExtra("com.valnelin.locker.EXTRA_PASSWORD_VALUE", "1234"));
		final AppPreferences settings = AppPreferences.initialize(TestHost.app());
		assertTrue(settings.getBooleanPreference("lockActivityWithPassword"));
		assertEquals("1234", settings.getPreferences("Preferences").readEncodedString("encryptedActivityPassword"));
		assertTrue(toggle.isFinishing());
	}
}
