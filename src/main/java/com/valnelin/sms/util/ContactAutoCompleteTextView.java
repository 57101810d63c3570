/*
 * A comma-separated recipient field that turns a chosen suggestion into display text and parses
 * its own text back into phone numbers. A Contact or a cursor row becomes "name <address>";
 * getAddresses splits the text on commas, takes the part between angle brackets when present and
 * normalizes it through ContactLookup. getSingleAddress returns the first such address.
 */
package com.valnelin.sms.util;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.MultiAutoCompleteTextView;

import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;

import java.util.ArrayList;
import java.util.List;

public class ContactAutoCompleteTextView extends MultiAutoCompleteTextView {


    public ContactAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // CommaTokenizer makes completion act only on the text after the last comma and ends each
        // finished entry with ", ".
        setTokenizer(new CommaTokenizer());
    }

    @Override
    protected CharSequence convertSelectionToString(final Object selectedItem) {
        CharSequence selectedString;

        if(selectedItem instanceof Contact) {
            selectedString = formatContact((Contact) selectedItem);
        } else if(selectedItem instanceof Cursor) {
            final Cursor cursor = (Cursor) selectedItem;
            // Column 1 is used as the name and column 2 as the address of the row the cursor is
            // positioned on.
            selectedString = cursor.getString(1) + " <" + cursor.getString(2) + ">";
        } else {
            selectedString = super.convertSelectionToString(selectedItem);
        }

        return selectedString;
    }

    public static CharSequence formatContact(final Contact item) {
        CharSequence selectedString;
        // An unsaved contact is written by title alone, with no angle brackets, so getAddresses
        // normalizes the whole title.
        if(item.isSaved()) {
            selectedString = item.title + " <" + item.address + '>';
        } else {
            selectedString = item.title;
        }
        return selectedString;
    }


    public String getSingleAddress() {
        String address;
        final String[] addresses = getAddresses();
        // Null, not an empty string, when no address survives parsing.
        if(addresses == null || addresses.length == 0) {
            address = null;
        } else {
            address = addresses[0];
        }
        return address;
    }

    public String[] getAddresses() {
        final String[] addresses = MessageUtils.COMMA_PATTERN.split(this.getText().toString());

        final List<String> contactAddresses = new ArrayList<String>();
        final ContactLookup instance = ContactLookup.getInstance();
        for(final String address : addresses) {
            // For "Ann <+123>" lt is 4 and gt is 9, giving "+123"; for "Ann <+123" gt is -1 and
            // the entry becomes empty; text without '<' is used whole.
            final int lt = address.indexOf('<');
            final int gt = address.indexOf('>', lt);

            String trimmedAddress = address;
            if(lt >= 0) {
                if(gt > lt) {
                    trimmedAddress = trimmedAddress.substring(lt + 1, gt);
                } else {
                    trimmedAddress = "";
                }
            }

            final String normalizedAddress = instance.normalizePhoneNumber(trimmedAddress);
            // Entries that normalize to empty are dropped, so the result can be shorter than the
            // number of commas, or empty.
            if(!TextUtils.isEmpty(normalizedAddress))
                contactAddresses.add(normalizedAddress);
        }

        return contactAddresses.toArray(new String[contactAddresses.size()]);
    }

}
