/*
 * Checks SlidingTabActivity through a three-page subclass whose hooks supply the page count,
 * titles and fragments and record each page selection. Selecting page 2 must be reported exactly
 * once, and the current page must survive a recreate of the activity.
 */
package com.valnelin.app;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SlidingTabActivityTest {
	public static class TabsActivity extends SlidingTabActivity {
		/**
		 * Holds every position passed to onPageSelected, in call order.
		 */
		final List<Integer> selected = new ArrayList<>();

		@Override
		protected int getPageCount() {
			return 3;
		}

		@Override
		protected CharSequence getPageTitle2(int position) {
			return "Tab " + position;
		}

		@Override
		protected Fragment createFragment(int position) {
			return new Fragment();
		}

		@Override
		protected void onPageSelected(int position) {
			selected.add(position);
		}
	}

	@Test
	public void selectedPageIsReportedOnceAndRestored() {
		final ActivityController<TabsActivity> controller = Robolectric.buildActivity(TabsActivity.class).setup();
		controller.get().viewPager.setCurrentItem(2);
		// A single entry shows the selection reached the hook once, and that setup itself reported
		// nothing for page 0.
		assertEquals(Collections.singletonList(2), controller.get().selected);
		// recreate builds a new activity instance, which must come back on page 2.
		assertEquals(2, controller.recreate().get().viewPager.getCurrentItem());
	}
}
