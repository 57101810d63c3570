package com.valnelin.utils;

import app.func.Function;

final class IdentityFunction implements Function {

    private IdentityFunction() {
    }

    @Override
    public final Object apply(Object t) {
        return t;
    }

    private static final IdentityFunction INSTANCE = new IdentityFunction();

    public static Function getInstance() {
        return INSTANCE;
    }
}
