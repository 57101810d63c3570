/*
 * Stays running until the screen turns off, then stops itself; on destruction it clears lock flags
 * through AppPreferences.
 */
package com.valnelin.sms.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.valnelin.sms.fonts.AppPreferences;

public final class WaitForLockAgainService extends Service {

	private BroadcastReceiver screenOffReceiver;

	public static Intent createIntent(Context context) {
		return new Intent(context, WaitForLockAgainService.class);
	}

	@Override
	public final IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		// The receiver is registered only once per instance and is kept until onDestroy
		// unregisters it.
		if (screenOffReceiver == null) {
			screenOffReceiver = new BroadcastReceiver() {
				@Override
				public final void onReceive(final Context context, final Intent intent) {
					if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
						stopSelf();
					}
				}
			};
			registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system restarts the service if it is killed before the screen goes off.
		return Service.START_STICKY;
	}

	@Override
	public final void onDestroy() {
		// Runs on every destruction, whether it was triggered by the screen turning off or by
		// another stop.
		AppPreferences.getInstance().clearLockFlags(3);
		if (screenOffReceiver != null) unregisterReceiver(screenOffReceiver);
		screenOffReceiver = null;
		super.onDestroy();
	}

}
