package com.valnelin.sms.service;

import app.function.Mapper;

import com.valnelin.sms.data.Conversation2;

/**
 * Stateless shared Mapper from a Conversation2 to the addresses of its contact.
 */
final class UpdaterFunction implements Mapper<Conversation2, Iterable<String>> {

    private static final UpdaterFunction instance = new UpdaterFunction();

    private UpdaterFunction() {/* singleton*/}

    public static Mapper<Conversation2, Iterable<String>> toAddress() {
        return instance;
    }

    @Override
    public final Iterable<String> apply(final Conversation2 param) {
        return param.contact.getAddresses();
    }
}
