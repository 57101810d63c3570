/*
 * Turns vertical scroll gestures on a touched view into onSwipeDown and onSwipeUp calls for
 * subclasses. An internal GestureDetector is fed every touch event; onDown records a starting y
 * and onScroll compares the current y against it using a slop distance. The comparison restarts
 * whenever the scroll direction flips. The paused flag suspends all of this, and invert swaps
 * which callback each direction calls.
 */
package com.valnelin.fab;

import android.content.Context;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

    /**
     * Minimum vertical travel, in pixels, before a swipe is reported.
     */
    private final int touchSlop;

    private final GestureDetector detector;

    private boolean paused;

    /**
     * Set to true when distanceY is positive, i.e. the finger moved up since the previous scroll
     * event.
     */
    private boolean scrollingDown;

    private float lastY;

    private boolean inverted;

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    SwipeGestureListener(Context context) {
        detector = new GestureDetector(context, this);
        // Below API 8 there is no per-context paging slop, so the unscaled system slop is doubled
        // instead.
        if (Build.VERSION.SDK_INT < 8) {
            touchSlop = ViewConfiguration.getTouchSlop() * 2;
        } else {
            touchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        }
    }

    /**
     * Returns this so it can be chained straight after construction.
     */
    public SwipeGestureListener invert() {
        inverted = true;
        return this;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        detector.onTouchEvent(event);

        // Returns false so the view still handles the event; the detector only observes it.
        return false;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Starting point for the first comparison of a gesture.
        lastY = e.getY();
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // While paused, the direction and lastY are left untouched and no callback fires.
        if (!paused) {
            // restart measuring when the scroll direction changes
            if (scrollingDown != (distanceY > 0.0F)) {
                scrollingDown = !scrollingDown;
                lastY = e2.getY();
            }

            // E.g. slop 24, lastY 300, current y 330 gives -30 < -24, so onSwipeDown is called
            // (onSwipeUp when inverted). Because lastY is not reset after firing, each later
            // scroll event in the same direction fires again.
            float deltaY = lastY - e2.getY();
            if (deltaY < -touchSlop) {
                if (!inverted) {
                    onSwipeDown();
                } else {
                    onSwipeUp();
                }
            } else if (deltaY > touchSlop) {
                if (!inverted) {
                    onSwipeUp();
                } else {
                    onSwipeDown();
                }
            }

        }
        return false;
    }

    public abstract void onSwipeDown();

    public abstract void onSwipeUp();

}
