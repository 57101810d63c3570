package com.app.wifi;

import android.graphics.Bitmap;

/**
 * Stand-in for the message of the bundled MMS library (see e): its text, recipient and subject,
 * d the images with e their content types, g save it, h its type (0 SMS or MMS as needed).
 */
public final class c_2 {
    final String text;
    final String address;
    final String subject;
    public Bitmap[] d = new Bitmap[0];
    public String[] e = new String[0];
    public boolean g = true;
    public int h;

    public c_2(String text, String address, String subject) {
        this.text = text;
        this.address = address;
        this.subject = subject;
    }
}
