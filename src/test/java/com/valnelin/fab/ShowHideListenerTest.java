/*
 * Feeds ShowHideListener a made-up touch sequence and checks that an upward swipe sets the view it
 * was given to GONE.
 */
package com.valnelin.fab;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShowHideListenerTest {
    @Test
    public void upwardSwipeHidesTheView() {
        final View editor = new View(RuntimeEnvironment.getApplication());
        // The listener is built around the same view that it later receives touches for.
        final View.OnTouchListener listener = new ShowHideListener(editor);
        final long t = SystemClock.uptimeMillis();
        // The press starts at y 500. Three moves follow 20 ms apart, each 100 pixels higher,
        // ending at y 200.
        listener.onTouch(editor, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
        for (int i = 1; i <= 3; i++)
            listener.onTouch(editor, MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 100, 500 - 100 * i, 0));

        assertEquals(View.GONE, editor.getVisibility());
    }
}
