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
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SwipeListViewTest {
    @Test
    public void swipingARowPastHalfTheWidthDismissesIt() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final SwipeListView list = new SwipeListView(activity);
        list.attachAdapter(new StyledListAdapter(new CharSequence[]{"a", "b", "c"}));
        final List<Integer> dismissed = new ArrayList<>();
        list.setOnDismissCallback(dismissed::add);
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();

        final View row = list.getChildAt(1);
        final int[] at = new int[2];
        list.getLocationOnScreen(at);
        final float x = at[0] + 10, y = at[1] + row.getTop() + row.getHeight() / 2f, to = x + list.getWidth() * 0.75f;
        final long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, to, y, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(Collections.singletonList(1), dismissed);
    }
}
