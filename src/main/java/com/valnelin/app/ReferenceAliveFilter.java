/*
 * Shared stateless predicate that accepts a WeakReference only while its referent has not been
 * cleared. Any other argument type makes the cast throw.
 */
package com.valnelin.app;

import app.function.Predicate;

import java.lang.ref.WeakReference;

public final class ReferenceAliveFilter implements Predicate {

    private static final ReferenceAliveFilter instance = new ReferenceAliveFilter();

    private ReferenceAliveFilter() {}

    public static Predicate getInstance() {
        return instance;
    }

    @Override
    public final boolean test(Object object) {
        return ((WeakReference) object).get() != null;
    }
}
