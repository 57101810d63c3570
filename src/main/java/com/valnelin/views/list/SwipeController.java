package com.valnelin.views.list;

import android.content.Context;
import android.os.Build;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.valnelin.R;

import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * Controls swipe interaction and calls {@link com.valnelin.views.list.SwipeController.DismissCallback} callback set
 * to dismiss swiped item.
 */
public final class SwipeController {

    /**
     * The callback used to indicate the list view should handle the dismissal of the view.
     */
    public interface DismissCallback {

        /**
         * Called to dismiss the views in the list. The callback should remove the item views from the list.
         *
         * @param position The position of the item to dismiss.
         */
        void dismiss(int position);

    }

    final SwipeController.SwipeHost swipeHost;
    /**
     * Guards pendingAnimations and animatingViews
     */
    final Object lock = new Object();
    /**
     * Swipe direction
     */
    int direction = SwipeController.SwipeDirection.ANY;
    /**
     * Ordered by SwipeItem.compareTo: highest position first, with one entry per position.
     */
    Collection<SwipeItem> pendingItems = new TreeSet<>();
    Collection<View> animatingViews = new LinkedList<>();
    int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    boolean swipeEnabled;
    SwipeController.DismissCallback dismissCallback;
    SwipeController.ShouldSwipeCallback shouldSwipeCallback;
    int swipeLayoutId;
    int pendingAnimations;
    boolean scrolling;
    boolean swiping;
    View swipeView;
    View swipedItem;
    VelocityTracker velocityTracker;
    float downX;
    int swipePosition;
    int dismissedCount;
    private final Context context;
    private float density;
    float touchSlop;
    int minFlingVelocity;
    int maxFlingVelocity;
    long animationDuration;

    /**
     * Sorts by descending position: with positions 2 and 5 pending, 5 comes first. Items with
     * equal positions compare as equal.
     */
    static final class SwipeItem implements Comparable {

        public int position;
        public View itemView;
        public View contentView;

        @Override
        public final int compareTo(Object o) {
            return ((SwipeItem) o).position - position;
        }

        SwipeItem(final int position, final View itemView, final View contentView) {
            this.position = position;
            this.itemView = itemView;
            this.contentView = contentView;
        }

    }

    public interface ShouldSwipeCallback {

        /**
         * Called to indicate whether swipe should be dismiss the touched view.
         * To block it and leave swipe for further internal views' handling just return {@code false}.
         *
         * @return true if user can swipe, false otherwise.
         */
        boolean canSwipe();

    }

    /**
     * The direction view can be dismissed.
     */
    public static final class SwipeDirection {

        /**
         * Plain int constants starting at 1. The swipeListDirection attribute selects them by
         * index, so index 0 gives ANY.
         */
        public static final int ANY = 1;
        public static final int TO_START = 2;
        public static final int TO_END = 3;

        private static final int[] valuesArray = {ANY, TO_START, TO_END};

        /**
         * Returns an array of SwipeDirection values.
         *
         * @return the array of the available SwipeDirection types.
         */
        public static int[] values() {
            // Returns a copy, so callers cannot change the shared array.
            return valuesArray.clone();
        }

        protected SwipeDirection() {
        }

    }

    /**
     * Registers the scroll listener on the host during construction, so the host must accept
     * setOnScrollListener calls from within its own init.
     */
    public SwipeController(final Context context, final SwipeHost swipeHost) {
        this.context = context;
        this.swipeHost = swipeHost;
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Touch slop comes from an app dimension; the fling bounds come from the system
        // ViewConfiguration.
        touchSlop = this.context.getResources().getDimension(R.dimen.elv_touch_slop);
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        animationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        density = this.context.getResources().getDisplayMetrics().density;
        // scroll listener
        this.swipeHost.setOnScrollListener(new ScrollStateListener(SwipeController.this));
    }

    /**
     * Resets per-gesture state so the next DOWN starts fresh; swipePosition -1 means no target.
     */
    final void endGesture() {
        velocityTracker = null;
        downX = 0;
        swipeView = null;
        swipedItem = null;
        swipePosition = -1;
        swiping = false;
    }

    /**
     * Checks whether given delta is valid for selected direction {@code direction}
     *
     * @param deltaX slide delta
     * @return true if {@code deltaX} direction is valid for assigned {@code direction}, false otherwise
     */
    final boolean isValidDirection(final float deltaX) {
        final boolean result;
        final int translationMultiplier;
        // Right-to-left layouts, checked only from API 17, flip the sign. TO_START then accepts a
        // positive deltaX: -1 * 50 < 0.
        if (Build.VERSION.SDK_INT >= 17 && swipeHost.getView().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            translationMultiplier = -1;
        } else {
            translationMultiplier = 1;
        }
        switch (direction) {
            case SwipeController.SwipeDirection.ANY:
                result = true;
                break;
            case SwipeController.SwipeDirection.TO_START:
                result = translationMultiplier * deltaX < 0;
                break;
            case SwipeController.SwipeDirection.TO_END:
                result = translationMultiplier * deltaX > 0;
                break;
            // Unknown direction values allow any direction.
            default:
                result = true;
        }
        return result;
    }

    /**
     * Allows {@link com.valnelin.views.list.SwipeController} to control scroll events by preventing conflicts between swipe and scroll.
     */
    public interface SwipeHost {

        void setOnScrollListener(ScrollStateCallback callback);

        int getPositionForView(View containerView);

        int getHeaderViewsCount();

        ViewGroup getView();

        interface ScrollStateCallback {

            void onScrollState(int scrollState);

        }

    }

}
