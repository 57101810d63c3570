/*
 * Checks that a SwipeListView reports a row dismissed when it is dragged past half the list's
 * width or flung quickly either way. The swipe helper builds a fresh list in a new activity and
 * sends a down, a mid-way move and an up event across row 1. It then runs the main looper long
 * enough for the dismissal to reach the callback.
 */
package com.valnelin.views.list;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valnelin.list.StyledListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {
    /**
     * Collects the positions the dismiss callback reports. JUnit makes a new instance per test, so
     * the list starts empty in each test but grows across swipe calls within one.
     */
    private final List<Integer> dismissed = new ArrayList<>();

    /** Drags row 1 from the list's left edge plus startX by dx pixels in the given time, then lets go. */
    private void swipe(final float startX, final float dx, final long millis) {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwipeListView list = new SwipeListView(activity);
        list.attachAdapter(new StyledListAdapter(new CharSequence[]{"a", "b", "c"}));
        list.setOnDismissCallback(dismissed::add);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        final View row = list.getChildAt(1);
        final int[] at = new int[2];
        list.getLocationOnScreen(at);
        // With list width W, startX 0.1 and dx 0.75 run from 0.1W to 0.85W, a drag of 0.75W; y is
        // the vertical middle of row 1.
        final float x = at[0] + list.getWidth() * startX, y = at[1] + row.getTop() + row.getHeight() / 2f, to = x + list.getWidth() * dx;
        final long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + millis / 2, MotionEvent.ACTION_MOVE, (x + to) / 2, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, to, y, 0));
        // Two seconds of looper time let any dismiss animation finish before the callback list is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void swipingARowPastHalfTheWidthDismissesIt() {
        swipe(0.1f, 0.75f, 100);
        assertEquals(Collections.singletonList(1), dismissed);
    }

    @Test
    public void shortFlingsDismissInBothDirections() {
        // Each call builds a new list, so both flings hit row 1. Each moves 0.3W from the middle
        // in 40 ms, first right and then left, which is less than half the width, so only the
        // speed can dismiss.
        swipe(0.5f, 0.3f, 40);
        swipe(0.5f, -0.3f, 40);
        assertEquals(Arrays.asList(1, 1), dismissed);
    }
}
