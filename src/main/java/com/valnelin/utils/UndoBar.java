/*
 * Drives a bar view with a message and an undo button. show sets the text, plays the appear
 * animation when needed and schedules a hide after undobar_duration milliseconds. An undo tap
 * hides with animation and calls onUndo, and the timeout hides with animation and calls onHide.
 * dismiss clears the listener and hides at once. The hiding flag marks a running fade-out, which a
 * new show can cancel.
 */
package com.valnelin.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.valnelin.R;

public final class UndoBar {

    public interface UndoBarListener {

        void onUndo();

        void onHide();
    }

    /**
     * Set when the disappear animation starts and cleared by show; onAnimationEnd only makes the
     * view gone while it is still true.
     */
    transient boolean hiding;

    final View view;
    public final Context context;
    private final Handler handler = new Handler();

    public UndoBarListener listener;
    public CharSequence message;

    private int appearAnimation = R.anim.appear;
    private int disappearAnimation = R.anim.disappear;

    private final Runnable hideRunnable = new Runnable() {

        @Override
        public final void run() {
            hide(true);
            if (listener != null) {
                listener.onHide();
            }
        }
    };

    public UndoBar(View view) {
        this.view = view;
        this.context = view.getContext();
        // Starts gone so the first show plays the appear animation.
        view.setVisibility(View.GONE);
    }

    public final UndoBar setAnimations(int appear, int disappear) {
        this.appearAnimation = appear;
        this.disappearAnimation = disappear;
        return this;
    }

    public final void show() {
        if (message == null) {
            // The default is stored in message, so later shows reuse it unless the caller sets
            // another.
            message = context.getString(R.string.undobar_message);
        }
        TextView textView = (TextView) view.findViewById(R.id.undobar_textview);
        textView.setText(message);

        View button = view.findViewById(R.id.undobar_button);
        // A new click listener replaces the previous one on each show.
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                hide(true);
                if (listener != null) {
                    listener.onUndo();
                }
            }
        });

        // Dropping the pending hide makes a repeated show restart the timer at the full duration.
        handler.removeCallbacks(hideRunnable);
        // The appear animation plays only when the bar was gone or disappearing, not when show()
        // is called while it is visible.
        if (view.getVisibility() == View.GONE || hiding) {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(AnimationUtils.loadAnimation(context, appearAnimation));
        }
        hiding = false;

        handler.postDelayed(hideRunnable, context.getResources().getInteger(R.integer.undobar_duration));
    }

    final void hide(boolean animate) {
        // A hide during a fade-out returns at once, so the animation is not restarted.
        if (!hiding) {
            handler.removeCallbacks(hideRunnable);
        } else {
            return;
        }

        if (animate) {
            hiding = true;
            Animation animation = AnimationUtils.loadAnimation(context, disappearAnimation);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public final void onAnimationStart(Animation animation) { }
                @Override
                public final void onAnimationRepeat(Animation animation) { }

                @Override
                public final void onAnimationEnd(Animation animation) {
                    if (hiding) {
                        view.setVisibility(View.GONE);
                    }
                }
            });
            view.startAnimation(animation);
        } else {
            // Without animation the view disappears immediately and hiding stays false.
            view.setVisibility(View.GONE);
        }
    }

    public final void dismiss() {
        // With the listener cleared first, no onUndo or onHide fires afterwards; if a fade-out is
        // already running, hide returns early and the animation end still sets the view gone.
        listener = null;
        hide(false);
    }
}
