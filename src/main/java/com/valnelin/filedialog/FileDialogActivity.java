package com.valnelin.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

/**
 * Picks a file: the path given in EXTRA_FILE_PATH is the selection until another file is
 * returned; the result carries the chosen path in the same extra.
 */
public class FileDialogActivity extends Activity {
    public static final String EXTRA_FILE_PATH = "com.valnelin.filedialog.EXTRA_FILE_PATH";

    private static boolean showFiles = true;

    private File selection;

    final class FileItemClickListener {
        void returnFile(File file) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE_PATH, file.getPath()));
            finish();
        }
    }

    static boolean access$1800() {
        return showFiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        selection = path != null ? new File(path) : getFilesDir();
    }

    void confirmSelection() {
        new FileItemClickListener().returnFile(selection);
    }
}
