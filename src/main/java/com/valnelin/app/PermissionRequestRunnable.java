/*
 * Runnable that asks the system for a set of permissions on behalf of a BaseActivity when run.
 */
package com.valnelin.app;

import android.support.v4.app.ActivityCompat;

public final class PermissionRequestRunnable implements Runnable {
	
	public static Runnable create(final BaseActivity activity, final String[] permissions) {
		return new PermissionRequestRunnable(activity, permissions);
	}
	
	@Override
	public final void run() {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
	
	private final BaseActivity activity;
	private final String[] permissions;
	private final int requestCode;
	
	private PermissionRequestRunnable(final BaseActivity activity, final String[] permissions) {
		this.activity = activity;
		this.permissions = permissions;
		// Fixed code, so every result reaches the activity's onRequestPermissionsResult as request
		// 1 whoever created the runnable.
		this.requestCode = 1;
	}
}
