/*
 * Passes list scroll-state changes to the SwipeController, marking it as scrolling only while a
 * finger drags the list, which blocks new swipes from starting.
 */
package com.valnelin.views.list;

import android.widget.AbsListView;

final class ScrollStateListener implements SwipeController.SwipeHost.ScrollStateCallback {

    private final SwipeController controller;

    @Override
    public final void onScrollState(final int scrollState) {
        controller.scrolling = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
    }

    ScrollStateListener(final SwipeController controller) {
        this.controller = controller;
    }

}
