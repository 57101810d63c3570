/*
 * Shared stateless file filter that accepts a path only when it is a directory, reached through
 * getInstance because the constructor is private.
 */
package com.valnelin.sms.activity.support;

import java.io.File;
import java.io.FileFilter;

final class DirectoryFilter implements FileFilter {

    private static final DirectoryFilter INSTANCE = new DirectoryFilter();

    private DirectoryFilter() {
    }

    public static FileFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean accept(File pathname) {
        return pathname.isDirectory();
    }

}
