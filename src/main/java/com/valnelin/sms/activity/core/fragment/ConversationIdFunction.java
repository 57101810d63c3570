/*
 * Maps a conversation to its rowId, so conversations can be used as set keys; a single shared
 * instance is returned untyped.
 */
package com.valnelin.sms.activity.core.fragment;

import app.function.Mapper;
import com.valnelin.sms.data.Conversation;

final class ConversationIdFunction implements Mapper<Conversation, Long> {

    private static final ConversationIdFunction INSTANCE = new ConversationIdFunction();

    private ConversationIdFunction() {
    }

    public static Mapper getInstance() {
        return INSTANCE;
    }

    @Override
    public Long apply(Conversation conversation) {
        return conversation.rowId;
    }

}
