/*
 * Shared callback that sets the generic file icon on an ImageView.
 */
package com.valnelin.filedialog;

import android.widget.ImageView;

import app.function.ImageLoadCallback;
import com.valnelin.R;

final class FileIconSetter implements ImageLoadCallback {

    private static final FileIconSetter INSTANCE = new FileIconSetter();

    @Override
    public void accept(Object view) {
        ((ImageView) view).setImageResource(R.drawable.ic_file);
    }

    private FileIconSetter() {
    }

    public static ImageLoadCallback getInstance() {
        return INSTANCE;
    }
}
