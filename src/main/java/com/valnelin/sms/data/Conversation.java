/*
 * Plain mutable record for one message thread's summary (address, contact, last snippet, date,
 * counts, state and flags). Sorting a list of these puts the newest date first, and it prints as
 * its snippet.
 */
package com.valnelin.sms.data;

public final class Conversation implements Comparable {

    /**
     * Transient, so left out of Java serialization.
     */
    public transient int index;
    public long rowId;
    public String address;
    public Contact contact;
    public String snippet;
    public long date;
    public int messageCount;
    public int unreadCount;
    public int state;
    public boolean hasAttachments;
    public int folder;
    public boolean lastFailed;

    public Conversation() { }

    public Conversation(long row_id) {
        this.rowId = row_id;
    }

    /**
     * Orders newest first. Two equal dates compare as 0.
     */
    @Override public int compareTo(Object another) {
        Conversation b = (Conversation)another;
        return this.date > b.date ? -1 : (this.date < b.date ? 1 : 0);
    }

    @Override public String toString() {
        return snippet;
    }
}
