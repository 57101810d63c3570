package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stand-in for the store's APK-expansion zip library (not served by any registry): the entries of
 * one or more zip files, a later file's entry hiding an earlier one of the same path. Over
 * java.util.zip.
 */
public final class ZipResourceFile {

    final List<ZipFile> zipFiles = new ArrayList<>();

    /**
     * The entry's data, or null when no file holds it.
     */
    public InputStream getInputStream(final String path) throws IOException {
        for (int i = zipFiles.size() - 1; i >= 0; i--) {
            final ZipEntry entry = zipFiles.get(i).getEntry(path);
            if (entry != null) {
                return zipFiles.get(i).getInputStream(entry);
            }
        }
        return null;
    }
}
