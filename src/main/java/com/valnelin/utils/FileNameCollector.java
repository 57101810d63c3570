/*
 * Treats each line of shell output as a file name and drops the "." and ".." entries that a
 * listing with -a prints. It then checks each remaining name against the optional filter for the
 * directory and hands the names that pass to the callback.
 */
package com.valnelin.utils;

import com.valnelin.ShellSession;

import app.function.ImageLoadCallback;

import java.io.File;
import java.io.FilenameFilter;

final class FileNameCollector implements ShellSession.OutputListener {
    private final FilenameFilter filter;
    private final File directory;
    private final ImageLoadCallback<String> callback;

    @Override
    public final void onOutput(String f) {
        final FilenameFilter filter = this.filter;
        final File directory = this.directory;
        final ImageLoadCallback<String> callback = this.callback;

        if (!".".equals(f) && !"..".equals(f)) {
            // A null filter accepts every name; the callback must be non-null.
            if (filter == null || filter.accept(directory, f)) {
                callback.accept(f);
            }
        }
    }

    FileNameCollector(FilenameFilter filter, File directory, ImageLoadCallback<String> callback) {
        this.filter = filter;
        this.directory = directory;
        this.callback = callback;
    }
}
