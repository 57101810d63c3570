/*
 * Shared single instance whose get returns the result of PlatformCompat.createInstance, calling it
 * again on every get.
 */
package com.valnelin.utils;

import app.function.ImageSupplier;

final class ShowKeyboardTask implements ImageSupplier {

    private static final ShowKeyboardTask instance = new ShowKeyboardTask();

    private ShowKeyboardTask() {
    }

    public static ImageSupplier getInstance() {
        return instance;
    }

    @Override
    public Object get() {
        return PlatformCompat.createInstance();
    }
}
