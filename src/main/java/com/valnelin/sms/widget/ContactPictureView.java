/*
 * An ImageView that hands itself and a contact to the shared ContactPhotoLoader, which decides
 * what the view shows.
 */
package com.valnelin.sms.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valnelin.sms.data.Contact;
import com.valnelin.sms.util.ContactPhotoLoader;

/**
 * The contact picture of a row: the contact's photo, or its initials when it has none.
 */
public class ContactPictureView extends ImageView {

    public ContactPictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view sets no image itself, so what appears, and when, depends entirely on
     * ContactPhotoLoader.display.
     */
    public void setContact(Contact contact) {
        ContactPhotoLoader.getInstance().display(this, contact);
    }
}
