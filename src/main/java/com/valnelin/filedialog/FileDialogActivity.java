/*
 * A list-based file browser that starts at the intent's path, or at the app's private files
 * folder, and returns one path. Tapping a folder lists it and makes it the selection; tapping a
 * file opens a question dialog whose positive button goes to FileSelectedListener. The select
 * button, wired through FileDialogClickListener, returns the current selection through
 * confirmSelection. Every return goes through FileItemClickListener.returnFile, which sets
 * RESULT_OK and finishes.
 */
package com.valnelin.filedialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.lazy.Seqs;

import com.valnelin.R;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * Picks a file: the path given in EXTRA_FILE_PATH is the selection until another file is
 * returned; the result carries the chosen path in the same extra. A folder lists the folders it
 * can open and the files FileDialogPredicate lets through; opening a folder makes it the selection.
 */
public class FileDialogActivity extends Activity {
    public static final String EXTRA_FILE_PATH = "com.valnelin.filedialog.EXTRA_FILE_PATH";

    /**
     * Static, so it is shared by every instance of this activity; it is read through access$1800,
     * and nothing here writes it.
     */
    private static boolean showFiles = true;

    private File selection;

    private ListView list;

    final class FileItemClickListener implements AdapterView.OnItemClickListener {
        /**
         * Any listener instance can return a file, which is why confirmSelection makes a new one
         * just to call this.
         */
        void returnFile(File file) {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_FILE_PATH, file.getPath()));
            finish();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter is backed by File objects, so the item at the position is the file
            // itself.
            final File file = (File) parent.getItemAtPosition(position);
            if (file.isDirectory()) {
                showFolder(file);
            } else {
                // The dialog shows only the file name, not the full path.
                StyledDialogBuilder.questionDialog(FileDialogActivity.this).setMessage(file.getName())
                        .setPositiveListener(new FileSelectedListener(this, file)).show2();
            }
        }
    }

    static boolean access$1800() {
        return showFiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_dialog);
        list = (ListView) findViewById(R.id.list);
        list.setOnItemClickListener(new FileItemClickListener());
        findViewById(R.id.select).setOnClickListener(FileDialogClickListener.create(this));
        final String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        // If the path names a file, that file stays selected and no folder is listed, so the list
        // starts empty and select returns that file.
        selection = path != null ? new File(path) : getFilesDir();
        // A path that does not exist also skips the listing, since isDirectory is false for it.
        if (selection.isDirectory()) {
            showFolder(selection);
        }
    }

    void showFolder(File folder) {
        // Set before listing, so the select button returns the folder now on screen.
        selection = folder;
        // Folders are kept only if readable, and files only if FileDialogPredicate's shared
        // instance accepts them. The result is sorted in File's natural order, which compares
        // paths, so folders and files are interleaved by name, not grouped.
        final List<File> entries = Seqs.of(FileUtils.listFiles(folder))
                .filter(file -> file.isDirectory() ? file.canRead() : FileDialogPredicate.getInstance().test(file)).sortedNatural().toList();
        // A new adapter replaces the old one on every folder change; the row layout supplies the
        // text1 and icon views.
        list.setAdapter(new ArrayAdapter<File>(this, android.R.layout.activity_list_item, android.R.id.text1, entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final View row = super.getView(position, convertView, parent);
                final File file = getItem(position);
                final TextView name = (TextView) row.findViewById(android.R.id.text1);
                final ImageView icon = (ImageView) row.findViewById(android.R.id.icon);
                if (file.isDirectory()) {
                    // The trailing slash marks a folder; its icon is cleared because a recycled
                    // row may still show a file icon.
                    name.setText(file.getName() + "/");
                    icon.setImageDrawable(null);
                } else {
                    name.setText(file.getName());
                    // Every file row gets the same treatment from FileIconSetter's shared
                    // instance, since only the view is passed.
                    FileIconSetter.getInstance().accept(icon);
                }
                return row;
            }
        });
    }

    void confirmSelection() {
        // Returns even when the selection is a folder, which is the case after any folder has been
        // opened.
        new FileItemClickListener().returnFile(selection);
    }
}
