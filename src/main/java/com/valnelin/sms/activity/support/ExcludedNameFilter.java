package com.valnelin.sms.activity.support;

import java.io.File;
import java.io.FilenameFilter;

final class ExcludedNameFilter implements FilenameFilter {

    private static final ExcludedNameFilter INSTANCE = new ExcludedNameFilter();

    private ExcludedNameFilter() {
    }

    public static FilenameFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        // Decides by file name alone, ignoring the directory argument, by delegating to
        // ManageSpaceActivity.isMmsPart.
        return ManageSpaceActivity.isMmsPart(filename);
    }

}
