package com.valnelin.sms.service;

import app.function.Transform;

import com.valnelin.sms.data.Conversation2;

/**
 * Stateless shared Transform that casts its argument to Conversation2 and returns
 * AndroidUpdaterService.syncConversation for it.
 */
final class UpdaterFunction implements Transform {

    private static final UpdaterFunction instance = new UpdaterFunction();

    private UpdaterFunction() {/* singleton*/}

    public static Transform getInstance() {
        return instance;
    }

    @Override
    public final Object apply(final Object param) {
        return AndroidUpdaterService.syncConversation((Conversation2) param);
    }
}
