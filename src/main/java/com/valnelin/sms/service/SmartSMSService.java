/*
 * Long-running service that watches content providers and starts background work when they change.
 * Contact changes trigger a contacts clear-and-preload; when enabled, changes under the combined
 * mms-sms URI start ContentProviderChangeService wakefully. Observers are registered in onCreate
 * and removed in onDestroy. Clients start and bind it through connect and get the instance through
 * LocalBinder.
 */
package com.valnelin.sms.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.utils.WakefulIntentService;

public final class SmartSMSService extends Service {

	abstract static class ContentObserverBase extends ContentObserver {
		ContentObserverBase() {
			// Each observer gets its onChange calls on a Handler tied to the thread that creates
			// it, here the thread running onCreate.
			super(new Handler());
		}
	}

	public final class LocalBinder extends Binder {
		public SmartSMSService getService() {
			return SmartSMSService.this;
		}
	}

	private ContentObserver contactsObserver;
	private ContentObserver smsObserver;

	@Override
	public final void onCreate() {
		super.onCreate();
		registerObservers();
	}

	@Override
	public final void onDestroy() {
		unregisterObservers();
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_STICKY;
	}
	
	public final void registerObservers() {
		contactsObserver = new ContentObserverBase() {
			@Override
			public final boolean deliverSelfNotifications() {
				// Changes this app makes itself also trigger a reload.
				return true;
			}
			@Override
			public final void onChange(boolean selfChange) {
				ContactsPreloaderService.startClearAndPreload(SmartSMSService.this);
			}
		};
		getContentResolver().registerContentObserver(ContactLookup.CONTACTS_URI, true, contactsObserver);
		final AppPreferences appPreferences = AppPreferences.getInstance();
		// Read once at creation, so toggling the preference takes effect only after the service is
		// recreated.
		if (appPreferences.getBooleanPreference("observeContentUpdates")) {
			final Uri uri = Uri.parse("content://mms-sms");
			smsObserver = new ContentObserverBase() {
				@Override
				public final void onChange(boolean selfChange) {
					WakefulIntentService.startWakefulService(SmartSMSService.this, ContentProviderChangeService.class);
				}
			};
			getContentResolver().registerContentObserver(uri, true, smsObserver);
		}
	}

	public final void unregisterObservers() {
		if (contactsObserver != null) {
			getContentResolver().unregisterContentObserver(contactsObserver);
		}
		// The null checks cover the mms-sms observer, which is never registered when the
		// preference is off.
		if (smsObserver != null) {
			getContentResolver().unregisterContentObserver(smsObserver);
		}
	}

	@Override
	public final IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public static void connect(Application application, ServiceConnection serviceConnection) {
		Intent serviceIntent = new Intent(application, SmartSMSService.class);
		application.startService(serviceIntent);
		// Flags 0 do not create the service on bind, so the preceding startService is what creates
		// it and keeps it running apart from the binding.
		application.bindService(serviceIntent, serviceConnection, 0);
	}

}
