/*
 * An SMS message that keeps a count computed by MessageUtils.smsLength each time the body is set,
 * and carries it through bundles and copies. describe formats the date and time with the device's
 * formats and fills the inbox or sent details string with the address, that date and the count.
 */
package com.valnelin.sms.data;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateFormat;

import com.valnelin.sms.R;
import com.valnelin.sms.util.MessageUtils;

import java.util.Date;

public final class SmsItem extends Message
{
    int count;

    /**
     * @return SmsItem
     */
    @Override
    protected final Message createEmpty()
    {
        return new SmsItem();
    }

    @Override
    public final Bundle toBundle()
    {
        Bundle args = super.toBundle();
        args.putInt("count", count);
        // The "sms" type marker sits beside the fields written by the superclass.
        args.putString("ct_t", "sms");
        return args;
    }

    @Override
    protected final void readBundle(Bundle args)
    {
        super.readBundle(args);
        this.count = args.getInt("count");
    }

    @Override
    public final void copyFrom(Message m)
    {
        super.copyFrom(m);
        // The source is converted with asSms before its count is read.
        SmsItem sms = m.asSms();
        this.count = sms.count;
    }

    @Override
    public final void setBody(String text)
    {
        super.setBody(text);
        // Recomputed on every body change, so count always matches the current text.
        this.count = MessageUtils.smsLength(text);
    }

    @Override
    public final SmsItem asSms()
    {
        return this;
    }
    /**
     * @return sms details
     */
    @Override
    public final String describe(Context context)
    {
        Date d = new Date(date);
        String refdate = DateFormat.getDateFormat(context).format(d);
        String reftime = DateFormat.getTimeFormat(context).format(d);
        String date = refdate + " " + reftime;
        return context.getString(isInbox() ? R.string.sms_inbox_details : R.string.sms_sent_details, address, date, Integer.valueOf(count));
    }
}
