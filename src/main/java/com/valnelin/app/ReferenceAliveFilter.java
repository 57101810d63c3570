package com.valnelin.app;

import java.lang.ref.WeakReference;

public final class ReferenceAliveFilter implements c.a.a.i {

    private static final ReferenceAliveFilter instance = new ReferenceAliveFilter();

    private ReferenceAliveFilter() {}

    public static c.a.a.i getInstance() {
        return instance;
    }

    /**
     * Accepts only WeakReference elements and keeps those whose referent has not been cleared.
     */
    @Override
    public final boolean a(Object object) {
        return ((WeakReference) object).get() != null;
    }
}
