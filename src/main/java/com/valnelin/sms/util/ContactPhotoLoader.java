/*
 * A single shared BitmapCache of contact photos. fetchBitmap loads a contact's photo through
 * ContactLookup, the placeholder shows one shared default photo loaded on first use, and display
 * also supplies a lambda that builds an initials bitmap for the contact. clearMemory drops the
 * default photo together with the cache.
 */
package com.valnelin.sms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import app.function.ImageLoadCallback;

import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.Contact;
import com.valnelin.utils.BitmapCache;

/**
 * Shared BitmapCache for conversation photos. Every item passed in must be a Contact.
 */
public final class ContactPhotoLoader extends BitmapCache {

    private static final ContactPhotoLoader instance = new ContactPhotoLoader();

    /**
     * Loaded lazily by the placeholder and shared by every view; reset to null by clearMemory.
     */
    Bitmap cachedBitmap;

    @Override
    protected final Bitmap fetchBitmap(final Context context, final Object item) {
        return ContactLookup.getContactPhoto(context, (Contact) item);
    }

    @Override
    public final void display(final ImageView view, final Object item) {
        // Casts to Contact, so any other item throws ClassCastException.
        display(view, (Contact) item);
    }

    public static ContactPhotoLoader getInstance() {
        return instance;
    }

    public static void clearCache() {
        instance.clearMemory();
    }


    @Override
    protected final ImageLoadCallback<ImageView> getPlaceholder(final Context context) {
        return view -> {
            if (cachedBitmap == null)
                cachedBitmap = ContactLookup.getDefaultPhoto(context);
            view.setImageBitmap(cachedBitmap);
        };
    }

    @Override
    public final void clearMemory() {
        this.cachedBitmap = null;
        super.clearMemory();
    }

    public final void display(final ImageView view, final Contact contact) {
        // The initials bitmap is only created when BitmapCache invokes this lambda.
        this.display(view, contact, () -> ContactLookup.createInitialsBitmap(contact), null);
    }
}
