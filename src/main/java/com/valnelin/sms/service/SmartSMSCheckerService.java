/*
 * Runs a batch of maintenance on a worker thread. It posts a warning notification when
 * MessageUtils.isFreeVersionInstalled reports true, and does a one-time removal of settings files
 * keyed on a marker file. It periodically downloads remote properties, whose listener may post an
 * update notification, optionally purges old trash and refreshes APNs. The listener is set before
 * the download and is called synchronously right after the downloaded file is saved. Exceptions
 * from the download and from the version check are swallowed, so the later steps still run.
 */
package com.valnelin.sms.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import app.common.CharBufferText;
import app.common.IniFile;
import app.common.TextAppender;

import com.app.wifi.ApnManager;
import com.valnelin.notification.NotificationBuilders;
import com.valnelin.sms.MessageNotifier;
import com.valnelin.sms.R;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.StorageDirs;
import com.valnelin.sms.util.MessageUtils;
import com.valnelin.utils.DelayedTask;
import com.valnelin.utils.IntentUtils;
import com.valnelin.utils.PlatformCompat;
import com.valnelin.utils.RemoteProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import app.verify.PackageVerifier;

public class SmartSMSCheckerService extends IntentService {

	public SmartSMSCheckerService() {
		super(SmartSMSCheckerService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (MessageUtils.isFreeVersionInstalled(this)) {
			final NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(this);
			builder.setPriority(NotificationCompat.PRIORITY_HIGH);
			builder.setCategory(NotificationCompat.CATEGORY_ERROR);
			final String text = getString(R.string.pro_free_conflict);
			final String title = getString(R.string.app_name);
			builder.setTicker(text);
			builder.setSmallIcon(android.R.drawable.stat_sys_warning);
			builder.setWhen(System.currentTimeMillis());
			builder.setAutoCancel(true);
			// Tapping the notification opens the uninstall screen for the package named here.
			final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, IntentUtils.uninstallIntent("com.valnelin.sms.free"), PendingIntent.FLAG_CANCEL_CURRENT);
			builder.setContentTitle(title);
			builder.setContentText(text);
			builder.setContentIntent(contentIntent);
			if(PlatformCompat.atLeastJellyBean) {
				final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.setBigContentTitle(title);
				bigTextStyle.bigText(text);
				builder.setStyle(bigTextStyle);
			}
			MessageNotifier.postNotification(this, 17, builder.build());
		}

		final File dataDir = getFilesDir();
		// The marker file is deleted along with the three preference files, so this cleanup runs
		// only while the marker is present.
		if (new File(dataDir, "ACRA-INSTALLATION").exists()) {
			deleteFile(dataDir, "ACRA-INSTALLATION");
			final File sharedPrefsDir = StorageDirs.getSharedPrefsDir(this);
			deleteFile(sharedPrefsDir, "activity.core.CheckedConversationListActivity.xml");
			deleteFile(sharedPrefsDir, "activity.core.ConversationListActivity.xml");
			deleteFile(sharedPrefsDir, "com.valnelin.sms_preferences.xml");
		}

		final RemoteProperties remoteProperties = new RemoteProperties(this, "SmartSMS");
		// With dirty cleared, only the age of the last update decides whether to download.
		remoteProperties.dirty = false;
		remoteProperties.listener = new RemoteProperties.Listener() {
			@Override
			public void onLoaded(final RemoteProperties remote) {
				final IniFile ini = remote.properties;
				// Selects the "pro" section, creating it if missing, so the rev and ver lookups
				// below read from that section.
				ini.currentSection = ini.getOrCreateSection("pro");
				int rev = remote.properties.getCurrentSection().getOrCreateEntry("rev").getInt();
				try {
					final PackageInfo packageInfo = PackageVerifier.getPackageInfo(getPackageManager(), getPackageName(), 0);
					// Example: an installed versionCode of 40 and a rev of 42 post the update
					// notification; an equal or higher installed version posts nothing.
					if(packageInfo.versionCode < rev) {
						final IniFile.IniEntry verEntry = remote.properties.getCurrentSection().getOrCreateEntry("ver");
						final String ver = verEntry.value != null ? verEntry.value : null;
						final Context context = SmartSMSCheckerService.this;
						final NotificationBuilders.TitledNotificationBuilder builder = new NotificationBuilders.TitledNotificationBuilder(context);
						builder.setPriority(NotificationCompat.PRIORITY_LOW);
						final String title = context.getString(R.string.update_title);
						final String text = context.getString(R.string.update_message, ver);
						builder.setTicker(text);
						builder.setSmallIcon(android.R.drawable.stat_sys_download_done);
						builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
						builder.setWhen(System.currentTimeMillis());
						builder.setAutoCancel(true);
						final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, IntentUtils.marketIntent(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
						builder.setContentTitle(title);
						builder.setContentText(text);
						if(PlatformCompat.atLeastJellyBean) {
							// The download action button and the expanded text are added only on
							// Jelly Bean or later; older versions get just the content intent.
							builder.addAction(new NotificationCompat.Action(R.drawable.ic_av_download_dark, context.getString(R.string.action_update), contentIntent));
							final NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
							bigTextStyle.setBigContentTitle(title);
							bigTextStyle.bigText(text);
							builder.setStyle(bigTextStyle);
						}
						builder.setContentIntent(contentIntent);
						MessageNotifier.postNotification(context, 21, builder.build());
					}
				} catch (Exception e) {
				}
			}
		};
		// IntentService runs onHandleIntent on its own worker thread, so this only fires if the
		// method is called from the main thread, where the network call below must not run.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			throw new UnsupportedOperationException("Update in [main] thread");
		}
		// by default the remote properties are refreshed at most once a week
		if (remoteProperties.dirty || System.currentTimeMillis() - remoteProperties.getLong("lastUpdate", 0L) > remoteProperties.getLong("updateEvery", 604800000L)) {
			// With no stored lastUpdate, the default 0 makes the age exceed the interval, so a
			// first run downloads.
			try {
				// The address is the configured updates base, followed by the properties name, a
				// slash and the file name.
				final HttpURLConnection connection = (HttpURLConnection) new URL(AppPreferences.getInstance().getStringPreferenceWithDefault("updatesAddress", "https://www.updates.example/") + remoteProperties.name + "/"
						+ remoteProperties.fileName).openConnection();
				connection.setRequestMethod("GET");
				connection.setDoInput(true);
				connection.setDoOutput(false);
				connection.setConnectTimeout(10000);
				connection.connect();
				final InputStream inputStream = connection.getInputStream();
				try {
					remoteProperties.properties.load(inputStream);
				} finally {
					inputStream.close();
				}
				// Stamped before saving, so the timestamp is part of the text written to the file.
				remoteProperties.properties.setValue("lastUpdate", Long.valueOf(System.currentTimeMillis()));
				final IniFile properties = remoteProperties.properties;
				final File file = remoteProperties.getRemoteFile();
				// Creates the parent directory first, since FileOutputStream fails when it is
				// missing.
				file.getParentFile().mkdirs();
				try (FileOutputStream stream = new FileOutputStream(file)) {
					final TextAppender appender = new CharBufferText();
					appender.append(new Object[]{properties.toString()});
					appender.writeTo(new OutputStreamWriter(stream));
				}
				// loaded is set and the listener called only after a successful download and save;
				// any exception skips both.
				remoteProperties.loaded = true;
				if (remoteProperties.listener != null) {
					remoteProperties.listener.onLoaded(remoteProperties);
				}
			} catch (Exception e) {
			}
		}

		final AppPreferences appPreferences = AppPreferences.getInstance();
		if (appPreferences.getBooleanPreference("trashEnabled")) {
			final int purgeDays = appPreferences.getIntPreference("deleteTrashMessagesAfter");
			// Zero or a negative value leaves the trash untouched.
			if (purgeDays > 0) {
				final MessageRepository repo = MessageRepository.ensureLockState();
				try {
					// The toast appears only when purgeTrashOlderThan returns true.
					if (repo.acquire().purgeTrashOlderThan(purgeDays)) {
						DelayedTask.showToast(this, getString(R.string.toast_empty_trash), 0);
					}
				} finally {
					repo.release();
				}
			}
		}

		ApnManager.refresh(this);

	}

	/**
	 * Deletes only an existing file and ignores whether the deletion succeeded.
	 */
	private static void deleteFile(File parent, String child) {
		File file = new File(parent, child);
		if (file.exists()) {
			file.delete();
		}
	}

}
