package com.valnelin.app;

import android.support.v4.app.Fragment;

public final class FragmentAddedFilter implements c.a.a.i {

    private static final FragmentAddedFilter instance = new FragmentAddedFilter();

    private FragmentAddedFilter() {}

    public static c.a.a.i getInstance() {
        return instance;
    }

    /**
     * Keeps only fragments currently added to an activity.
     */
    @Override
    public final boolean a(Object object) {
        return ((Fragment) object).isAdded();
    }
}
