/*
 * Dialog result listener that hands a chosen file back to the file dialog's item click listener.
 */
package com.valnelin.filedialog;

import com.valnelin.app.BaseDialogFragment;

import java.io.File;

final class FileSelectedListener implements BaseDialogFragment.DialogResultListener {
    private final FileDialogActivity.FileItemClickListener dialogActivity;
    private final File file;

    FileSelectedListener(FileDialogActivity.FileItemClickListener dialogActivity, File file) {
        this.dialogActivity = dialogActivity;
        this.file = file;
    }

    @Override
    public void onDialogResult(BaseDialogFragment fragment) {
        // Passes the file captured at construction, not anything read from the dialog.
        dialogActivity.returnFile(file);
    }
}
