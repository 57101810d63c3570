/*
 * A single shared supplier that BaseListAdapter uses to create its observer registry; each get
 * call builds a new, empty ObserverRegistry.
 */
package com.valnelin.list;

import app.function.ImageSupplier;

final class ObserverRegistryFactory implements ImageSupplier {

    private static final ObserverRegistryFactory INSTANCE = new ObserverRegistryFactory();

    private ObserverRegistryFactory() {

    }

    public static ImageSupplier getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object get() {
        return new BaseListAdapter.ObserverRegistry();
    }
}
