/*
 * Allows row swipes only when batch selection is not active, so swipe-to-move and multi-select
 * never overlap.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.views.list.SwipeController;

final class ConversationShouldSwipeListener implements SwipeController.ShouldSwipeCallback {

    private final ConversationListFragment fragment;

    @Override
    public boolean canSwipe() {
        return !fragment.isBatchModeActive();
    }

    ConversationShouldSwipeListener(ConversationListFragment fragment) {
        this.fragment = fragment;
    }

}
