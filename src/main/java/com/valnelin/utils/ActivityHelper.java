/*
 * Lifecycle helper that an activity calls into, plus a combinator that fans each call out to two
 * helpers in order. The base hooks do nothing except onCreate2, which throws, so a subclass must
 * override either onCreate2 or onActivityCreate.
 */
package com.valnelin.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class ActivityHelper {

    public void onCreate2(Context context) {
        throw new UnsupportedOperationException("onCreate(Context) is not defined for this helper");
    }

    /**
     * By default this routes to onCreate2, so overriding only onCreate2 is enough to handle
     * activity creation.
     */
    public void onActivityCreate(FragmentActivity activity, Bundle saved) {
        onCreate2(activity);
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static final class ActivityHelperMerged extends ActivityHelper {

        private final ActivityHelper first;
        private final ActivityHelper second;

        private ActivityHelperMerged(ActivityHelper first, ActivityHelper second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public final void onCreate2(Context context) {
            if (first != null) first.onCreate2(context);
            if (second != null) second.onCreate2(context);
        }

        @Override
        public final void onActivityCreate(FragmentActivity activity, Bundle saved) {
            if (first != null) first.onActivityCreate(activity, saved);
            if (second != null) second.onActivityCreate(activity, saved);
        }

        @Override
        public final void onStart() {
            if (first != null) first.onStart();
            if (second != null) second.onStart();
        }

        @Override
        public final void onStop() {
            if (first != null) first.onStop();
            if (second != null) second.onStop();
        }

        /**
         * Stops at the first helper that returns true, so the second helper never sees a result
         * the first has handled.
         */
        @Override
        public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            return (first != null && first.onActivityResult(requestCode, resultCode, data)) ||
                    (second != null && second.onActivityResult(requestCode, resultCode, data));
        }

        /**
         * Both null yields a fresh base helper, and one null returns the other unchanged. Only two
         * non-null helpers are wrapped. Merging three means nesting: merge(merge(a, b), c) calls
         * a, then b, then c.
         */
        public static ActivityHelper merge(ActivityHelper a, ActivityHelper b) {
            ActivityHelper helper;
            if (a == null && b == null) {
                helper = new ActivityHelper();
            } else if (a != null) {
                helper = b == null ? a : new ActivityHelperMerged(a, b);
            } else {
                helper = b;
            }
            return helper;
        }
    }
}
