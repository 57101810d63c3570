package com.valnelin.app;

import java.lang.ref.WeakReference;

public final class ReferenceGetter implements c.a.a.d {

    private static final ReferenceGetter instance = new ReferenceGetter();

    private ReferenceGetter() {}

    public static c.a.a.d getInstance() {
        return instance;
    }

    /**
     * Returns the referent, or null once it has been cleared.
     */
    @Override
    public final Object a(Object object) {
        return ((WeakReference) object).get();
    }
}
