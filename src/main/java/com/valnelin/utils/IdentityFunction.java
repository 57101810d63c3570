/*
 * Stateless singleton Mapper that returns its argument. KeyedSet's no-argument constructor uses it
 * so that each element is its own key.
 */
package com.valnelin.utils;

import app.function.Mapper;

final class IdentityFunction implements Mapper {

    private IdentityFunction() {
    }

    @Override
    public final Object apply(Object t) {
        return t;
    }

    private static final IdentityFunction INSTANCE = new IdentityFunction();

    public static Mapper getInstance() {
        return INSTANCE;
    }
}
