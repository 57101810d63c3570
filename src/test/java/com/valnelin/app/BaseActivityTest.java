/*
 * Checks two behaviours of BaseActivity under Robolectric. The theme comes from the
 * "com.valnelin.ACTIVITY_THEME" intent extra, with Theme_Smart_Default when the extra is absent.
 * requestPermission asks for a missing permission and toasts a denial; when the permission is
 * already held, a granted result reaches onRequestPermissionsResult. HostActivity is a minimal
 * subclass that records the request code of a granted result, and other tests reuse it as a plain
 * host activity.
 */
package com.valnelin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.valnelin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
	public static class HostActivity extends BaseActivity {
		/**
		 * -1 means no grant has been seen yet; only a granted result changes it.
		 */
		int grantedCode = -1;

		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			// Only the first permission's outcome is checked, since each request here asks for a
			// single permission.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				grantedCode = requestCode;
			}
		}
	}

	@Test
	public void themeComesFromTheIntentExtraElseTheDefault() {
		final Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
				.putExtra("com.valnelin.ACTIVITY_THEME", R.style.Theme_Smart_Translucent);
		assertEquals(R.style.Theme_Smart_Translucent,
				Robolectric.buildActivity(HostActivity.class, intent).setup().get().getThemeResId());
		// With no extra on the intent, the default theme applies.
		assertEquals(R.style.Theme_Smart_Default, Robolectric.setupActivity(HostActivity.class).getThemeResId());
	}

	@Test
	public void permissionIsAskedForUnlessGrantedAndADenialIsToasted() {
		final HostActivity activity = Robolectric.setupActivity(HostActivity.class);
		activity.requestPermission(Manifest.permission.READ_SMS, 7);
		final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(7, request.requestCode);
		assertArrayEquals(new String[] { Manifest.permission.READ_SMS }, request.requestedPermissions);
		// The test delivers the denial itself. The super call in HostActivity lets BaseActivity
		// show a toast naming the denied permission.
		activity.onRequestPermissionsResult(7, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("Permission denied: android.permission.READ_SMS", ShadowToast.getTextOfLatestToast());

		// Once the permission is held, requestPermission with code 8 ends in a granted result for
		// code 8, which HostActivity records.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_SMS);
		activity.requestPermission(Manifest.permission.READ_SMS, 8);
		assertEquals(8, activity.grantedCode);
	}
}
