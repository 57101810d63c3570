/*
 * Binds a contact cursor to list rows and provides A–Z sections for fast scrolling. Rows read
 * column 0 as the id, column 1 as the display name and column 2 as the phone number. Subclasses
 * supply queryCursor, and the filter set up in the constructor calls it and moves the
 * AlphabetIndexer onto the new cursor, so section positions match the filtered rows. Contact
 * objects are cached by id so that rebinding a row reuses one instance.
 */
package com.valnelin.sms.activity.message;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.common.collection.Cache;

import com.valnelin.list.CursorBaseAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.data.Contact;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.util.ContactPhotoLoader;
import com.valnelin.sms.widget.ContactPictureView;

public abstract class ContactCursorAdapter extends CursorBaseAdapter implements SectionIndexer {

    private final Context context;
    private final LayoutInflater inflater;
    private final AlphabetIndexer indexer;

    /**
     * Keyed by contact id, so each contact keeps one Contact object across rebinds.
     */
    private final Cache<Long, Contact> contactCache = new Cache<>();

    public ContactCursorAdapter(final Context context, final Cursor cursor) {
        super(cursor);
        this.context = context;
        inflater = LayoutInflater.from(context);
        // The indexer reads column 1, the display name, and, like any AlphabetIndexer, it expects
        // the cursor to be sorted on that column; only the letters A to Z become sections.
        indexer = new AlphabetIndexer(cursor, 1, "ABCDEFGHIJKLMNOPQRSTUVWXYZ");

        filterQueryProvider = charSequence -> {
            // A null constraint reaches queryCursor as null, so implementations must accept it.
            final Cursor filtered = queryCursor(charSequence == null ? null : charSequence.toString());
            // Without this, the indexer would keep reading the old cursor and sections would point
            // at the wrong rows.
            indexer.setCursor(filtered);
            return filtered;
        };
    }

    protected abstract Cursor queryCursor(String query);
    
    @Override
    protected final ItemHolder createViewHolder(ViewGroup parent, int viewType) {
        final View view = inflater.inflate(R.layout.view_contact_single, parent, false);
        return new ContactViewHolder(view);
    }

    @Override
    public final void bindCursorItem(ItemHolder itemHolder, Cursor cursor) {

        final ContactViewHolder holder = (ContactViewHolder) itemHolder;
        final long id = cursor.getLong(0);
        final String displayName = cursor.getString(1);
        final String mobilePhone = cursor.getString(2);

        // The cached Contact keeps the name it was created with, while the row text below always
        // comes from the current cursor.
        Contact c = contactCache.get(id);
        if (c == null) {
            contactCache.put(id, c = new Contact(id, displayName));
        }

        final ContactPhotoLoader loader = ContactPhotoLoader.getInstance();
        // In selection mode, a contact whose photo is not cached gets the default picture, so no
        // photo load is started; otherwise the view loads the photo from the Contact.
        if (selectionMode && !loader.isCached(c)) {
            holder.pictureView.setImageBitmap(ContactLookup.getDefaultPhoto(context));
        } else {
            holder.pictureView.setContact(c);
        }

        holder.nameView.setText(displayName);
        holder.detailView.setText(mobilePhone);
    }

    @Override
    public int getPositionForSection(int section) {
        return indexer.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return indexer.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return indexer.getSections();
    }

    static final class ContactViewHolder extends ItemHolder {

        final ContactPictureView pictureView;
        final TextView nameView;
        final TextView detailView;

        ContactViewHolder(final View view) {
            super(view);
            pictureView = (ContactPictureView) view.findViewById(android.R.id.icon);
            nameView = (TextView) view.findViewById(android.R.id.text1);
            detailView = (TextView) view.findViewById(android.R.id.text2);
        }
    }
}
