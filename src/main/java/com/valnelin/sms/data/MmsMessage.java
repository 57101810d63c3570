/*
 * Extends Message with MMS details (total size, part count and an attachment), plus a Parcelable
 * MmsPart that holds one stored part row. Size and part count travel through Bundles under m_size
 * and m_parts, with ct_t set to mms. The attachment is carried only by copyFrom and setDetails.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateFormat;

import com.valnelin.sms.R;

import app.common.SizeFormatter;

import java.util.Date;

public final class MmsMessage extends Message {

    public static final class MmsPart implements Parcelable {
        public long rowId;
        public String name;
        public String contentType;
        public String data;
        public long size;

        public MmsPart() { }

        @Override public int describeContents() { return 0; }

        /**
         * The write order of rowId, name, contentType, size and data must match the reading
         * constructor below; changing one side alone shifts every later field.
         */
        @Override public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(rowId);
            dest.writeString(name);
            dest.writeString(contentType);
            dest.writeLong(size);
            dest.writeString(data);
        }

        public static final Creator<MmsPart> CREATOR = new Creator<MmsPart>() {
            @Override public MmsPart createFromParcel(Parcel parcel) { return new MmsPart(parcel); }
            @Override public MmsPart[] newArray(int i) { return new MmsPart[i]; }
        };

        private MmsPart(Parcel parcel) {
            rowId = parcel.readLong();
            name = parcel.readString();
            contentType = parcel.readString();
            size = parcel.readLong();
            data = parcel.readString();
        }
    }

    public long size;
    public Attachment attachment;
    public int partCount;

    @Override protected Message createEmpty() {
        return new MmsMessage();
    }

    /**
     * The attachment is not written, so it does not survive a round trip through this Bundle.
     */
    @Override public Bundle toBundle() {
        Bundle b = super.toBundle();
        b.putString("ct_t", MMS);
        b.putLong("m_size", size);
        b.putInt("m_parts", partCount);
        return b;
    }

    @Override public void copyFrom(Message m) {
        super.copyFrom(m);
        // asMms must return an MmsMessage for m; the attachment reference is shared, not copied.
        MmsMessage from = m.asMms();
        this.size = from.size;
        this.attachment = from.attachment;
        this.partCount = from.partCount;
    }

    @Override protected void readBundle(Bundle b) {
        super.readBundle(b);
        size = b.getLong("m_size");
        partCount = b.getInt("m_parts");
    }

    @Override public MmsMessage asMms() {
        return this;
    }

    @Override public String describe(Context context) {
        Date date = new Date(this.date);
        // Date, then time, each in the device's configured format.
        String dateTime = DateFormat.getDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
        // Inbox messages use mms_inbox_details and all others use mms_sent_details. Both get the
        // address, the date-time, the formatted size and the part count as format arguments.
        return context.getString(
                isInbox() ? R.string.mms_inbox_details : R.string.mms_sent_details,
                address, dateTime, SizeFormatter.format(size), partCount);
    }

    public void setDetails(String subject, Attachment attachment, int count) {
        // A null subject leaves the existing body as it is.
        if (subject != null) setBody(subject);
        this.attachment = attachment;
        this.partCount = count;
    }
}
