/*
 * Shared names for content.db: the four content type strings stored in the ct_t and ct columns,
 * and per-table column lists in the same order as the tables built in MessageDatabase.onCreate.
 * readConversation and readMessage index cursors by position in these orders, so reordering an
 * array shifts which value lands in which field.
 */
package com.valnelin.sms.data;

public interface MessageSchema {

    /**
     * SMS is the ct_t filter of fillMessageCounts, and IMAGE is the ct filter of moveImageParts.
     */
    String SMS = "sms", MMS = "mms", IMAGE = "image", TEXT = "text";

    String[] CONVERSATION_COLUMNS = new String[] {
            "_id", "address", "snippet",
            "date", "message_count", "unread_count",
            "state", "attachments", "folder",
            "lastStatus"
    };

    String[] MESSAGE_COLUMNS = new String[] {
            "_id", "conversationId", "address",
            "date", "body", "type", "read",
            "seen", "locked", "ct_t",
            "flags", "delivered", "folder",
            "count"
    };

    String[] MMS_PART_COLUMNS = new String[] {
            "_id", "messageId", "name",
            "ct", "data"
    };

    String[] DRAFT_COLUMNS = new String[] {
            "_id", "conversationId", "date",
            "body", "address"
    };

    String[] CONTACT_COLUMNS = new String[] {
            "_id", "display_name", "blocked"
    };

    String[] CONTACT_CACHE_COLUMNS = new String[] {
            "_id", "display_name", "address", "lookup"
    };

    String[] SCHEDULE_COLUMNS = new String[] {
            "_id", "address", "body",
            "date"
    };

    String[] PHONE_LOOKUP_COLUMNS = new String[] {
            "reverseAddress", "conversationId"
    };

    String[] MMS_CONTENT_COLUMNS = new String[] {
            "_id", "address", "subject",
            "contentLocation", "expireTime"
    };
}
