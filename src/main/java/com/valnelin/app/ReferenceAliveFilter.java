package com.valnelin.app;

import app.function.Filter2;

import java.lang.ref.WeakReference;

public final class ReferenceAliveFilter implements Filter2 {

    private static final ReferenceAliveFilter instance = new ReferenceAliveFilter();

    private ReferenceAliveFilter() {}

    public static Filter2 getInstance() {
        return instance;
    }

    /**
     * Accepts only WeakReference elements and keeps those whose referent has not been cleared.
     */
    @Override
    public final boolean test(Object object) {
        return ((WeakReference) object).get() != null;
    }
}
