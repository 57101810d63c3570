/*
 * Shows a view on a downward swipe and hides it on an upward one, playing an animation for each
 * change. While an animation runs, swipe detection in the parent listener is paused, and
 * onAnimationEnd resumes it. Without that pause, the repeated onScroll callbacks of one gesture
 * would keep triggering during the transition.
 */
package com.valnelin.fab;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valnelin.R;

public final class ShowHideListener extends SwipeGestureListener implements Animation.AnimationListener {

    private final View view;

    private final int showAnimation;
    private final int hideAnimation;

    public ShowHideListener(View view) {
        this(view, R.anim.floating_action_button_show,
                R.anim.floating_action_button_hide);
    }

    private ShowHideListener(View view, int showAnimation, int hideAnimation) {
        super(view.getContext());
        this.view = view;
        this.showAnimation = showAnimation;
        this.hideAnimation = hideAnimation;
    }

    @Override
    public final void onSwipeDown() {
        // The visibility check turns repeated swipe callbacks within one gesture into no-ops once
        // the view is already shown.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            animate(showAnimation);
        }
    }

    @Override
    public final void onSwipeUp() {
        // Hides with GONE, so the view also stops taking layout space.
        if (view.getVisibility() == View.VISIBLE) {
            view.setVisibility(View.GONE);
            animate(hideAnimation);
        }
    }

    private void animate(int resId) {
        // A zero resource id skips the animation and leaves swipe detection running.
        if (resId != 0) {
            Animation animation = AnimationUtils.loadAnimation(view.getContext(), resId);
            animation.setAnimationListener(this);
            view.startAnimation(animation);
            // Paused until onAnimationEnd, the only place that clears the flag.
            super.setPaused(true);
        }
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        // nothing to do
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        super.setPaused(false);
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
        // nothing to do
    }

}
