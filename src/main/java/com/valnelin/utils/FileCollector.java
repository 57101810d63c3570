/*
 * Turns each received name into a File under one directory and appends it to the list passed in,
 * so the caller sees each addition in its own list.
 */
package com.valnelin.utils;

import java.io.File;
import java.util.List;

import app.function.ImageLoadCallback;

public final class FileCollector implements ImageLoadCallback<String> {
    private final List<File> files;
    private final File directory;

    @Override
    public final void accept(String f) {
        files.add(new File(directory, f));
    }

    public FileCollector(List<File> files, File directory) {
        this.files = files;
        this.directory = directory;
    }
}
