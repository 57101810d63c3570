/*
 * Image-load callback for the MMS composer. When a new image file arrives, it frees the part's
 * earlier bitmap and file, stores the new file on that part and redraws the composer.
 */
package com.valnelin.sms.activity.core;

import java.io.File;

import app.function.ImageLoadCallback;

final class ComposeImageCallback implements ImageLoadCallback<Object> {

    private final ComposeMMSActivity activity;
    private final ComposeMMSActivity.MmsPart holder;

    ComposeImageCallback(final ComposeMMSActivity activity, final ComposeMMSActivity.MmsPart holder) {
        this.activity = activity;
        this.holder = holder;
    }

    @Override
    public void accept(final Object result) {
        final ComposeMMSActivity a = activity;
        final ComposeMMSActivity.MmsPart h = holder;
        // The result must be a File; any other object makes this cast throw.
        final File f = (File) result;
        // The old bitmap is recycled and cleared so no stale bitmap stays attached to the part.
        if (h.bitmap != null) {
            h.bitmap.recycle();
            h.bitmap = null;
        }
        if (h.file != null && h.file.exists()) {
            h.file.delete();
        }
        h.file = f;
        a.refreshViews();
    }
}
