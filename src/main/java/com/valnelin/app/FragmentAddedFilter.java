/*
 * Shared stateless predicate that accepts a support Fragment only while it is added. The argument
 * must be a Fragment, or the cast throws.
 */
package com.valnelin.app;

import android.support.v4.app.Fragment;

import app.function.Predicate;

public final class FragmentAddedFilter implements Predicate {

    private static final FragmentAddedFilter instance = new FragmentAddedFilter();

    private FragmentAddedFilter() {}

    public static Predicate getInstance() {
        return instance;
    }

    @Override
    public final boolean test(Object object) {
        return ((Fragment) object).isAdded();
    }
}
