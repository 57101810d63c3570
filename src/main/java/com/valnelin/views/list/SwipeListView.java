/*
 * A ListView that hosts a SwipeController and runs the swipe gesture in onTouchEvent. init builds
 * the controller and reads the swipe direction and an optional inner swipe layout from XML. On a
 * touch down, the row under the finger is picked and a VelocityTracker starts. Move events drag
 * and fade that row, and the up event either dismisses it or springs it back. A dismissal slides
 * the view off, then collapses the row's height. After the last running collapse ends, the dismiss
 * callback runs once for each pending position. All gesture state lives in the controller's
 * fields, and swiping stays off until setOnDismissCallback is called.
 */
package com.valnelin.views.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;

import app.function.Predicate;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.valnelin.R;

/**
 * Allows to swipe list view's items dismissing them.
 */
public class SwipeListView extends SmartListView implements SwipeController.SwipeHost {

    /**
     * Each constructor relies on SmartListView's constructor to call init, which builds the
     * controller.
     */
    public SwipeListView(final Context context) {
        super(context);
    }

    public SwipeListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public SwipeListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Assigned inside init, which runs during the superclass constructor; giving this field an
     * initializer would reset it after init had set it.
     */
    private SwipeController controller;

    @Override
    protected final void init(final Context context, final AttributeSet attrs) {
        super.init(context, attrs);
        controller = new SwipeController(context, this);
        // attributes
        if (attrs != null) {
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeListView);
            try {
                // init direction
                int directionIndex = a.getInt(R.styleable.SwipeListView_swipeListDirection, 0);
                // Attribute values 0, 1 and 2 index ANY, TO_START and TO_END; when the attribute
                // is absent, 0 gives ANY.
                controller.direction = SwipeController.SwipeDirection.values()[directionIndex];
                // init swipe layout
                int swipeLayoutId = a.getResourceId(R.styleable.SwipeListView_swipeListLayout, 0);
                // A 0 resource id means no attribute was set, so the controller keeps its default
                // and the whole row is swiped.
                if (swipeLayoutId != 0) {
                    controller.swipeLayoutId = swipeLayoutId;
                }
            } finally {
                a.recycle();
            }
        }
    }

    @Override
    public void setOnScrollListener(final SwipeController.SwipeHost.ScrollStateCallback callback) {
        // Adapts the controller's callback to AbsListView's listener; only state changes are
        // forwarded. The controller installs this listener at construction, so any later
        // OnScrollListener replaces it.
        setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(final AbsListView view, final int scrollState) {
                callback.onScrollState(scrollState);
            }

            @Override
            public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

            }

        });
    }

    public int getItemCount() {
        // With header or footer views, ListView returns a wrapping adapter, so those rows are
        // counted as well.
        return getAdapter().getCount();
    }

    @Override
    public ViewGroup getView() {
        // The controller reads width, children, location and layout direction through this.
        return this;
    }

    /**
     * Sets the {@link com.valnelin.views.list.SwipeController.DismissCallback} callback.
     *
     * @param callback the DismissCallback to set
     */
    public void setOnDismissCallback(final SwipeController.DismissCallback callback) {
        controller.dismissCallback = callback;
        // Setting a dismiss callback is what turns swiping on; before that, every event goes
        // straight to ListView.
        controller.swipeEnabled = true;
    }

    /**
     * Sets the {@link com.valnelin.views.list.SwipeController.ShouldSwipeCallback} callback.
     *
     * @param callback the ShouldSwipeCallback to set
     */
    public void setShouldSwipeCallback(final SwipeController.ShouldSwipeCallback callback) {
        // Consulted on each touch down that hits a row; returning false leaves that gesture to the
        // list.
        controller.shouldSwipeCallback = callback;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Stays true for paths that handle the event here without taking ListView's result.
        boolean eventConsumed = true;
        if (controller != null) {
            final SwipeController swipeController = controller;
            // Runs ListView's own touch handling, so the swipe logic can pass events on or
            // withhold them.
            final Predicate<MotionEvent> delegate = (event1) -> SwipeListView.super.onTouchEvent(event1);
            // skip actions if swipe is disabled
            if (!swipeController.swipeEnabled) {
                eventConsumed = delegate.test(event);
                return eventConsumed;
            }
            // init list view width if not yet assigned
            if (swipeController.viewWidth < 2) {
                // Re-read on each event until the width is at least 2, so a width of 0 read before
                // layout is retried later.
                swipeController.viewWidth = swipeController.swipeHost.getView().getWidth();
            }
            // handle touch
            switch (event.getActionMasked()) {
                // handle down
                case MotionEvent.ACTION_DOWN: {
                    // While the list is being dragged, no row is picked, so the velocity tracker
                    // stays null and the rest of the gesture is ignored by the swipe code.
                    if (!swipeController.scrolling) {
                        Rect rect = new Rect();
                        int childCount = swipeController.swipeHost.getView().getChildCount();
                        int[] listViewCoordinates = new int[2];
                        swipeController.swipeHost.getView().getLocationOnScreen(listViewCoordinates);
                        // Raw screen coordinates are shifted into list-local ones because child
                        // hit rects are relative to the list.
                        int x = (int) event.getRawX() - listViewCoordinates[0];
                        int y = (int) event.getRawY() - listViewCoordinates[1];
                        View child;
                        // Visible header rows are not swipe candidates.
                        for (int i = Math.max(0, swipeController.swipeHost.getHeaderViewsCount() - getFirstVisiblePosition()); i < childCount; i++) {
                            // With 2 header views and first visible position 0, the scan starts at
                            // child 2; after scrolling to position 5, it starts at child 0.
                            child = swipeController.swipeHost.getView().getChildAt(i);
                            if (child != null) {
                                child.getHitRect(rect);
                                if (rect.contains(x, y)) {
                                    // With a swipe layout id, only that inner view moves and
                                    // fades, while the row that holds it is later collapsed.
                                    if (swipeController.swipeLayoutId > 0) {
                                        View swipeView = child.findViewById(swipeController.swipeLayoutId);
                                        if (swipeView != null) {
                                            swipeController.swipeView = swipeView;
                                            swipeController.swipedItem = child;
                                            break;
                                        }
                                    }
                                    // Used when there is no swipe layout id or the row lacks that
                                    // view: the whole row both moves and collapses.
                                    swipeController.swipedItem = child;
                                    swipeController.swipeView = child;
                                    break;
                                }
                            }
                        }
                        if (swipeController.swipeView != null) {
                            // Subtracting the header count turns a list position into an adapter
                            // data position, the value later passed to dismiss.
                            final int swipePosition = swipeController.swipeHost.getPositionForView(swipeController.swipeView) - swipeController.swipeHost.getHeaderViewsCount();
                            // A veto clears the picked views so neither move nor up treats this
                            // gesture as a swipe.
                            if (swipeController.shouldSwipeCallback != null && !swipeController.shouldSwipeCallback.canSwipe()) {
                                swipeController.swipedItem = null;
                                swipeController.swipeView = null;
                            } else {
                                swipeController.downX = event.getRawX();
                                swipeController.swipePosition = swipePosition;
                                // A non-null tracker is what marks the gesture as a swipe
                                // candidate for the later move, up and cancel events.
                                swipeController.velocityTracker = VelocityTracker.obtain();
                                swipeController.velocityTracker.addMovement(event);
                            }
                        }
                        delegate.test(event);
                        // Returns true whatever ListView answered, so the list keeps receiving the
                        // rest of this gesture.
                        return eventConsumed;
                    }
                    eventConsumed = delegate.test(event);
                    break;
                }
                // handle up
                case MotionEvent.ACTION_UP: {
                    // Only gestures that picked a row on touch down have a tracker.
                    if (swipeController.velocityTracker != null) {
                        float deltaX = event.getRawX() - swipeController.downX;
                        swipeController.velocityTracker.addMovement(event);
                        // Velocities are computed in pixels per second.
                        swipeController.velocityTracker.computeCurrentVelocity(1000);
                        float velocityX = Math.abs(swipeController.velocityTracker.getXVelocity());
                        float velocityY = Math.abs(swipeController.velocityTracker.getYVelocity());
                        final boolean dismiss;
                        final boolean dismissRight;
                        // A drag past half the width dismisses in the drag direction, e.g. more
                        // than 540 px on a 1080 px list. Otherwise a fling dismisses when its
                        // horizontal speed lies in the system fling range, exceeds the vertical
                        // speed, points in an allowed direction and |deltaX| is at least a fifth of
                        // the width (216 px of 1080).
                        if (Math.abs(deltaX) > swipeController.viewWidth / 2 && swipeController.swiping) {
                            dismiss = true;
                            // After a long drag, the direction follows the sign of the finger's
                            // travel.
                            dismissRight = deltaX > 0;
                        } else if (swipeController.minFlingVelocity <= velocityX && velocityX <= swipeController.maxFlingVelocity
                                && velocityY < velocityX && swipeController.swiping && swipeController.isValidDirection(swipeController.velocityTracker.getXVelocity())
                                && Math.abs(deltaX) >= swipeController.viewWidth * 0.2f) {
                            dismiss = true;
                            // After a fling, the direction follows the sign of the horizontal
                            // velocity instead.
                            dismissRight = swipeController.velocityTracker.getXVelocity() > 0;
                        } else {
                            dismiss = false;
                            dismissRight = false;
                        }
                        // The label lets the already-animating case leave the dismissal while
                        // still reaching endGesture below.
                        dismissAnimation:
                        if (dismiss) {
                            final View swipeView = swipeController.swipeView;
                            final View swipedItem = swipeController.swipedItem;
                            final int swipePosition = swipeController.swipePosition;
                            // The counter and set are updated under the lock and read under it
                            // again when each collapse ends.
                            synchronized (swipeController.lock) {
                                // the view is already being dismissed
                                if (swipeController.animatingViews.contains(swipeView)) {
                                    break dismissAnimation;
                                }
                                swipeController.pendingAnimations++;
                                swipeController.animatingViews.add(swipeView);
                            }
                            // Slides the view a full list width toward the dismiss side and fades
                            // it out; the collapse starts only when this ends.
                            ViewPropertyAnimator.animate(swipeView).translationX(dismissRight ? (float) swipeController.viewWidth : -swipeController.viewWidth).alpha(0.0f).setDuration(swipeController.animationDuration)
                                    .setListener(new AnimatorListenerAdapter() {

                                        @Override
                                        public void onAnimationEnd(final Animator animation) {
                                            // The row's height value in layout params is saved
                                            // before the collapse, to be restored once the adapter
                                            // has removed the item.
                                            final ViewGroup.LayoutParams params = swipedItem.getLayoutParams();
                                            final int initialHeight = params.height;
                                            // Collapses the row from its current pixel height down
                                            // to 1.
                                            final ValueAnimator animator = ValueAnimator.ofInt(new int[]{swipedItem.getHeight(), 1}).setDuration(swipeController.animationDuration);
                                            animator.addListener(new AnimatorListenerAdapter() {

                                                @Override
                                                public void onAnimationEnd(final Animator animation) {
                                                    boolean removePendingViews = false;
                                                    synchronized (swipeController.lock) {
                                                        --swipeController.pendingAnimations;
                                                        swipeController.animatingViews.remove(swipeView);
                                                        // Only the last running collapse triggers the batch,
                                                        // so rows swiped close together are dismissed
                                                        // together.
                                                        if (swipeController.pendingAnimations == 0) {
                                                            removePendingViews = true;
                                                        }
                                                    }
                                                    if (removePendingViews) {
                                                        // pendingItems is a TreeSet ordered by descending
                                                        // position, so for positions 3 and 7, 7 is dismissed
                                                        // first and removing it does not shift 3.
                                                        for (SwipeController.SwipeItem item : swipeController.pendingItems) {
                                                            swipeController.dismissCallback.dismiss(item.position);
                                                            ++swipeController.dismissedCount;
                                                        }
                                                        // Row views are reused by the list after the data
                                                        // changes, so offset, alpha and height are put back.
                                                        for (SwipeController.SwipeItem item : swipeController.pendingItems) {
                                                            ViewHelper.setAlpha(item.itemView, 1.0f);
                                                            ViewHelper.setTranslationX(item.itemView, 0.0f);
                                                            final ViewGroup.LayoutParams params = item.contentView.getLayoutParams();
                                                            // The height saved by the collapse that finished
                                                            // last is applied to every pending row.
                                                            params.height = initialHeight;
                                                            item.contentView.setLayoutParams(params);
                                                        }
                                                        // Cleared only after both loops, so the next batch
                                                        // starts empty.
                                                        swipeController.pendingItems.clear();
                                                    }
                                                }

                                            });
                                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                                @Override
                                                public void onAnimationUpdate(final ValueAnimator animation) {
                                                    // Each animation frame writes the shrinking height
                                                    // back so the rows below move up.
                                                    params.height = (Integer) animation.getAnimatedValue();
                                                    swipedItem.setLayoutParams(params);
                                                }

                                            });
                                            // Queued just before the collapse starts, with the
                                            // position captured at touch down.
                                            swipeController.pendingItems.add(new SwipeController.SwipeItem(swipePosition, swipeView, swipedItem));
                                            animator.start();
                                        }

                                    });
                        } else {
                            if (swipeController.swiping) {
                                // An ended swipe that does not dismiss springs the view back to
                                // rest at full opacity; a null listener means nothing runs when it
                                // ends.
                                ViewPropertyAnimator.animate(swipeController.swipeView).translationX(0.0f).alpha(1.0f).setDuration(swipeController.animationDuration).setListener((Animator.AnimatorListener) null);
                            }
                        }
                        // Resets the picked views, tracker and swiping flag so the next touch down
                        // starts fresh.
                        swipeController.endGesture();
                    }
                    eventConsumed = delegate.test(event);
                    break;
                }
                // handle move
                case MotionEvent.ACTION_MOVE: {
                    // Drag handling needs a picked row and a list that is not scrolling.
                    if (swipeController.velocityTracker != null && !swipeController.scrolling) {
                        swipeController.velocityTracker.addMovement(event);
                        float deltaX = event.getRawX() - swipeController.downX;
                        if (swipeController.isValidDirection(deltaX)) {
                            ViewParent parent = swipeController.swipeHost.getView().getParent();
                            if (null != parent) {
                                // Asks ancestors not to take the gesture while a drag in an
                                // allowed direction is under way.
                                parent.requestDisallowInterceptTouchEvent(true);
                            }
                            // Only travel beyond the touch slop turns the gesture into a swipe.
                            if (Math.abs(deltaX) > swipeController.touchSlop) {
                                swipeController.swiping = true;
                                swipeController.swipeHost.getView().requestDisallowInterceptTouchEvent(true);
                                // cancel ListView's touch (un-highlighting the item)
                                MotionEvent cancelEvent = MotionEvent.obtain(event);
                                // A cancelling copy sent to ListView drops its pressed state, so
                                // the row is not also clicked.
                                cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                                        | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                                delegate.test(cancelEvent);
                            }
                        } else {
                            // A drag toward a blocked side moves the origin with the finger, so
                            // the view stays at rest and a later valid drag is measured from here.
                            swipeController.downX = event.getRawX();
                            deltaX = 0.0f;
                        }
                        if (swipeController.swiping) {
                            ViewHelper.setTranslationX(swipeController.swipeView, deltaX);
                            // Opacity falls twice as fast as the drag: on a 1080 px list, 270 px
                            // gives 0.5 and 540 px or more gives 0.
                            ViewHelper.setAlpha(swipeController.swipeView, Math.max(0.0f, Math.min(1.0f,
                                    1.0f - 2 * Math.abs(deltaX) / swipeController.viewWidth)));
                            // While swiping, move events are withheld from ListView, so the list
                            // does not scroll.
                            return eventConsumed;
                        }
                    }
                    eventConsumed = delegate.test(event);
                    break;
                }
                case MotionEvent.ACTION_CANCEL: {
                    // Only a tracked gesture needs undoing: the view springs back if it was
                    // dragged, and the tracker is released.
                    if (swipeController.velocityTracker != null) {
                        if (swipeController.swiping) {
                            ViewPropertyAnimator.animate(swipeController.swipeView).translationX(0.0f).alpha(1.0f).setDuration(swipeController.animationDuration).setListener((Animator.AnimatorListener) null);
                        }
                        swipeController.velocityTracker.recycle();
                        swipeController.endGesture();
                    }
                    eventConsumed = delegate.test(event);
                    break;
                }
                default:
                    // Other actions, such as extra pointers going down or up, go straight to
                    // ListView.
                    eventConsumed = delegate.test(event);
            }
        } else {
            // Without a controller, the list behaves as a plain ListView.
            eventConsumed = super.onTouchEvent(event);
        }
        return eventConsumed;
    }

}
