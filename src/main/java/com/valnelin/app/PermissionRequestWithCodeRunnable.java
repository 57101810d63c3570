/*
 * Runnable that asks the system for permissions with a caller-chosen request code;
 * BaseActivity.requestPermission builds one and runs it at once or passes it to
 * showPermissionRationale to run later.
 */
package com.valnelin.app;

import android.support.v4.app.ActivityCompat;

final class PermissionRequestWithCodeRunnable implements Runnable {
	
	public static Runnable create(final BaseActivity activity, final String[] permissions, final int requestCode) {
		return new PermissionRequestWithCodeRunnable(activity, permissions, requestCode);
	}
	
	@Override
	public final void run() {
		// The answer arrives in the activity's onRequestPermissionsResult with this requestCode.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	private final BaseActivity activity;
	private final String[] permissions;
	private final int requestCode;
	
	private PermissionRequestWithCodeRunnable(final BaseActivity activity, final String[] permissions, final int requestCode) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
	}
}
