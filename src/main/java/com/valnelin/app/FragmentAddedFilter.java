package com.valnelin.app;

import android.support.v4.app.Fragment;

import app.function.Filter2;

public final class FragmentAddedFilter implements Filter2 {

    private static final FragmentAddedFilter instance = new FragmentAddedFilter();

    private FragmentAddedFilter() {}

    public static Filter2 getInstance() {
        return instance;
    }

    /**
     * Keeps only fragments currently added to an activity.
     */
    @Override
    public final boolean test(Object object) {
        return ((Fragment) object).isAdded();
    }
}
