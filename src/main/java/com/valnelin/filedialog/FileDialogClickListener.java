/*
 * Click listener that asks the file dialog activity to confirm the current selection.
 */
package com.valnelin.filedialog;

import android.view.View;

final class FileDialogClickListener implements View.OnClickListener {
    private final FileDialogActivity activity;

    private FileDialogClickListener(FileDialogActivity activity) {
        this.activity = activity;
    }

    /**
     * Factory hiding the private constructor; each call makes a new listener bound to that
     * activity.
     */
    public static View.OnClickListener create(FileDialogActivity activity) {
        return new FileDialogClickListener(activity);
    }

    @Override
    public void onClick(View v) {
        activity.confirmSelection();
    }
}
