/*
 * Shared stateless filename filter that ignores the directory and accepts a name only when
 * ManageSpaceActivity.isPreferencesDb accepts it, reached through getInstance.
 */
package com.valnelin.sms.activity.support;

import java.io.File;
import java.io.FilenameFilter;

final class IncludedNameFilter implements FilenameFilter {

    private static final IncludedNameFilter INSTANCE = new IncludedNameFilter();

    private IncludedNameFilter() {
    }

    public static FilenameFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return ManageSpaceActivity.isPreferencesDb(filename);
    }

}
