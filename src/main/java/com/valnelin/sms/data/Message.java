/*
 * Abstract base for stored messages: plain fields for row, conversation, address, date, body, type
 * and status flags, with createEmpty and describe left to subclasses. fromBundle picks MmsMessage
 * or SmsItem from the "ct_t" key, then readBundle fills the shared fields, and toBundle writes the
 * same keys back. clone goes through createEmpty and copyFrom. MessageKey is a separate value
 * holder whose identity rests on rowId alone.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.os.Bundle;

/**
 * Base message type. Subclasses supply createEmpty for cloning and override asSms or asMms to
 * identify themselves.
 */
public abstract class Message implements MessageSchema, Cloneable {

    public static final class MessageKey {
        public long rowId;
        public String address;
        public long date;
        public String body;

        /**
         * Two keys are equal when their rowIds match, whatever their address, date or body.
         */
        @Override public boolean equals(Object object) {
            return object instanceof MessageKey && rowId == ((MessageKey)object).rowId;
        }

        @Override public int hashCode() {
            // Hashes the same long that equals compares, so equal keys always share a hash.
            return Long.valueOf(rowId).hashCode();
        }
    }

    /**
     * transient keeps index out of Java serialization; copyFrom and toBundle leave it out as well.
     */
    public transient int index;
    /**
     * -1 means the message has no stored row yet.
     */
    public long rowId = -1;
    public long conversationId = -1;
    public String address;
    public long date;
    public String body;
    public int type;
    public boolean read;
    public boolean seen;
    public boolean locked;
    public int flags;
    public boolean delivered;
    public boolean deleted;

    /**
     * The clone keeps the subclass type. copyFrom skips rowId, conversationId and index, so the
     * copy has -1 ids.
     */
    @Override public Object clone() {
        // createEmpty has to return a new instance of the same subclass; copyFrom then fills the
        // shared fields.
        Message copy = createEmpty();
        copy.copyFrom(this);
        return copy;
    }

    protected abstract Message createEmpty();

    public void setBody(String text) {
        this.body = text;
    }

    /**
     * Type 1 is the inbox type.
     */
    public final boolean isInbox() {
        return type == 1;
    }

    public final boolean isMms() {
        // True only when a subclass overrides asMms to return a non-null value; the base version
        // returns null.
        return asMms() != null;
    }

    public SmsItem asSms() { return null; }

    public MmsMessage asMms() { return null; }

    /**
     * Subclasses can override this to copy their own fields as well, and clone picks the override
     * up.
     */
    public void copyFrom(Message m) {
        this.address = m.address;
        this.date = m.date;
        this.body = m.body;
        this.type = m.type;
        this.read = m.read;
        this.seen = m.seen;
        this.locked = m.locked;
        this.flags = m.flags;
        this.delivered = m.delivered;
        this.deleted = m.deleted;
    }

    @Override public String toString() {
        // A null address or body prints as "null".
        return address + " (" + body + ")";
    }

    public abstract String describe(Context context);

    /**
     * Keys match the Message column names. Deleted is stored as folder -1 and everything else as
     * 0, so other folder values are lost.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putLong("_id", rowId);
        b.putLong("conversationId", conversationId);
        b.putString("address", address);
        b.putLong("date", date);
        b.putString("body", body);
        b.putInt("type", type);
        b.putBoolean("read", read);
        b.putBoolean("seen", seen);
        b.putBoolean("locked", locked);
        b.putInt("flags", flags);
        b.putBoolean("delivered", delivered);
        // Example: deleted false writes folder 0, and readBundle maps only -1 back to deleted, so
        // the two round-trip.
        b.putInt("folder", deleted ? -1 : 0);
        return b;
    }

    protected void readBundle(Bundle b) {
        // Missing keys read as 0, false or null, so a bundle without "_id" gives rowId 0, not -1.
        rowId = b.getLong("_id");
        conversationId = b.getLong("conversationId");
        address = b.getString("address");
        date = b.getLong("date");
        body = b.getString("body");
        type = b.getInt("type");
        read = b.getBoolean("read");
        seen = b.getBoolean("seen");
        locked = b.getBoolean("locked");
        flags = b.getInt("flags");
        delivered = b.getBoolean("delivered");
        deleted = b.getInt("folder") == -1;
    }

    /**
     * A bundle without ct_t "mms", including one with no ct_t at all, becomes an SmsItem.
     */
    public static Message fromBundle(Bundle b) {
        Message msg;
        // Calling equals on the constant makes a missing "ct_t" give false instead of throwing.
        if (MMS.equals(b.getString("ct_t")))
            msg = new MmsMessage();
        else msg = new SmsItem();
        // readBundle runs after the subclass is chosen, so an override in MmsMessage or SmsItem
        // can read its own keys too.
        msg.readBundle(b);
        return msg;
    }
}
