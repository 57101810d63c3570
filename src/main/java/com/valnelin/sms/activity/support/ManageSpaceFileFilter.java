package com.valnelin.sms.activity.support;

import java.io.File;
import java.io.FileFilter;

final class ManageSpaceFileFilter implements FileFilter {

    private static final ManageSpaceFileFilter INSTANCE = new ManageSpaceFileFilter();

    private ManageSpaceFileFilter() {
    }

    public static FileFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean accept(File pathname) {
        // Passes the whole File to ManageSpaceActivity.isAppDir, not just the name as
        // ExcludedNameFilter does.
        return ManageSpaceActivity.isAppDir(pathname);
    }

}
