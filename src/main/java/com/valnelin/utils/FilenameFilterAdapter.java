/*
 * Adapts a FilenameFilter to FileFilter by splitting each File into its parent and its last name
 * component; a bare name passes a null directory.
 */
package com.valnelin.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

final class FilenameFilterAdapter implements FileFilter {

    private final FilenameFilter filter;

    @Override
    public final boolean accept(final File f) {
        return filter.accept(f.getParentFile(), f.getName());
    }

    private FilenameFilterAdapter(final FilenameFilter filter) {
        this.filter = filter;
    }

    public static FileFilter of(final FilenameFilter filter) {
        return new FilenameFilterAdapter(filter);
    }
}
