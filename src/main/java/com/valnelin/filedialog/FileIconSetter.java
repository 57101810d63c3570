package com.valnelin.filedialog;

import android.widget.ImageView;

import com.valnelin.AppResources;

import c.a.a.c_2;

/**
 * One shared instance; the argument must be an ImageView, or the cast throws ClassCastException.
 */
final class FileIconSetter implements c_2 {

    private static final FileIconSetter INSTANCE = new FileIconSetter();

    @Override
    public void a(Object view) {
        ((ImageView) view).setImageResource(AppResources.DrawableIds.ic_file);
    }

    private FileIconSetter() {
    }

    public static c_2 getInstance() {
        return INSTANCE;
    }
}
