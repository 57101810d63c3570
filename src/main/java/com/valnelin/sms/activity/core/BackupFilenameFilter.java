package com.valnelin.sms.activity.core;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Stateless filter shared as one instance; a name passes only if
 * BackupRestoreActivity.isBackupFile accepts it.
 */
final class BackupFilenameFilter implements FilenameFilter {

    private static final BackupFilenameFilter INSTANCE = new BackupFilenameFilter();

    private BackupFilenameFilter() {
    }

    public static FilenameFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean accept(File dir, String s) {
        return BackupRestoreActivity.isBackupFile(s);
    }

}
