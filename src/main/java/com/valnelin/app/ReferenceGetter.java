/*
 * Shared stateless mapper that unwraps a WeakReference to its referent. It yields null once the
 * referent has been collected.
 */
package com.valnelin.app;

import app.function.Mapper;

import java.lang.ref.WeakReference;

public final class ReferenceGetter implements Mapper {

    private static final ReferenceGetter instance = new ReferenceGetter();

    private ReferenceGetter() {}

    public static Mapper getInstance() {
        return instance;
    }

    @Override
    public final Object apply(Object object) {
        return ((WeakReference) object).get();
    }
}
