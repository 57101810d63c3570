/*
 * Singleton FilenameFilter that returns true for every name, so any listing that uses it keeps
 * every entry.
 */
package com.valnelin.utils;

import java.io.File;
import java.io.FilenameFilter;

public final class AcceptAllFilter implements FilenameFilter {
    private static final AcceptAllFilter instance = new AcceptAllFilter();

    private AcceptAllFilter() {
    }

    public static FilenameFilter getInstance() {
        return instance;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return true;
    }
}
