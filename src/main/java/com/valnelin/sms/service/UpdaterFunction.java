package com.valnelin.sms.service;

import app.function.Mapper;

import com.valnelin.sms.data.Conversation;

/**
 * Stateless shared Mapper from a Conversation to the addresses of its contact.
 */
final class UpdaterFunction implements Mapper<Conversation, Iterable<String>> {

    private static final UpdaterFunction instance = new UpdaterFunction();

    private UpdaterFunction() {/* singleton*/}

    public static Mapper<Conversation, Iterable<String>> toAddress() {
        return instance;
    }

    @Override
    public final Iterable<String> apply(final Conversation param) {
        return param.contact.getAddresses();
    }
}
