/*
 * Singleton Mapper: getInstance returns the same instance on every call. apply casts its argument
 * to Message, so an argument of any other type throws ClassCastException.
 */
package com.valnelin.sms.activity.core.fragment;

import app.function.Mapper;
import com.valnelin.sms.data.Message;

/**
 * Stateless mapper from Message to whatever MessageListFragment.messageKey returns for it.
 */
final class MessageMapper implements Mapper {
    private static final MessageMapper INSTANCE = new MessageMapper();

    private MessageMapper() {
    }

    public static Mapper getInstance() {
        return INSTANCE;
    }

    @Override
    public final Object apply(final Object obj) {
        return MessageListFragment.messageKey((Message) obj);
    }
}
