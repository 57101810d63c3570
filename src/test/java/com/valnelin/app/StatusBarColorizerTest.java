/*
 * Checks the helper's status bar colouring on a HostActivity. animateToColor sets a darker version
 * of the given colour, and each restoreStatusBarColor steps back one change, ending at the theme's
 * colour.
 */
package com.valnelin.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.Window;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarColorizerTest {
	@Test
	public void primaryColorDarkensTheStatusBarAndRestoreStepsBack() {
		final BaseActivity activity = Robolectric.setupActivity(BaseActivityTest.HostActivity.class);
		final Window window = activity.getWindow();
		// Kept so the last restore can be checked against it.
		final int themeColor = window.getStatusBarColor();
		activity.getHelper().animateToColor(Color.rgb(0, 0, 200), 2);
		// Blue 200 passed in comes out as blue 120 on the status bar.
		assertEquals(Color.rgb(0, 0, 120), window.getStatusBarColor());
		activity.getHelper().setStatusBarColor2(Color.RED);
		// The first restore undoes only the RED, which brings back the darkened blue.
		activity.getHelper().restoreStatusBarColor();
		assertEquals(Color.rgb(0, 0, 120), window.getStatusBarColor());
		activity.getHelper().restoreStatusBarColor();
		assertEquals(themeColor, window.getStatusBarColor());
	}
}
