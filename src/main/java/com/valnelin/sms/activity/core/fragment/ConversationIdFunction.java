package com.valnelin.sms.activity.core.fragment;

import app.function.Mapper;
import com.valnelin.sms.data.Conversation2;

/**
 * Stateless singleton. Its rowId is the key of the batch selection set.
 */
final class ConversationIdFunction implements Mapper<Conversation2, Long> {

    private static final ConversationIdFunction INSTANCE = new ConversationIdFunction();

    private ConversationIdFunction() {
    }

    public static Mapper getInstance() {
        return INSTANCE;
    }

    @Override
    public Long apply(Conversation2 conversation) {
        return conversation.rowId;
    }

}
