/*
 * Resolves the app's storage directories under the internal files directory, the cache, the app
 * data root and an external storage root. It creates each directory when absent and moves data
 * left at older locations into place. getBackupsDir builds on getSmartSmsDir, and getConfigsDir
 * builds on getBackupsDir. Most methods go through ensureDirectory, while the font packs and
 * previews paths create their directory directly.
 */
package com.valnelin.sms.fonts;

import android.content.Context;

import com.valnelin.Strings;
import com.valnelin.utils.FileUtils;

import java.io.File;

public final class StorageDirs {
    public static File getFontPacksDir(Context context) {
        File fontPacksDir = new File(context.getFilesDir(), "font_packs");
        // Move the directory over from its old name "fontPacks" if it is still there
        if (!fontPacksDir.exists()) {
            File toRename = new File(fontPacksDir.getParentFile(), "fontPacks");
            if (toRename.exists()) {
                // When the old directory is renamed, mkdirs is skipped because the rename already
                // puts the directory at the new path.
                toRename.renameTo(fontPacksDir);
            }
            else {
                fontPacksDir.mkdirs();
            }
        }

        return fontPacksDir;
    }

    public static File getMmsPartsDir(Context context) {
        return ensureDirectory(new File(context.getFilesDir(), "mms_parts"));
    }

    public static File getPreviewsDir(Context context) {
        File previewsDir = new File(context.getCacheDir(), "previews");
        // Move preview files left directly in the cache directory into the previews directory
        if (!previewsDir.exists()) {
            previewsDir.mkdirs();
            File[] files = FileUtils.listFiltered(previewsDir.getParentFile(),
                    (dir, filename) -> filename.startsWith("preview_"));
            for (File file : files) {
                file.renameTo(new File(previewsDir, file.getName()));
            }
        }

        return previewsDir;
    }

    public static File getSmartSmsDir() {
        return ensureDirectory(new File(Strings.StoragePaths.externalStorageDir, "SmartSMS"));
    }

    public static File getBackupsDir() {
        return ensureDirectory(new File(getSmartSmsDir(), "backups"));
    }

    public static File getConfigsDir() {
        File configsDir = new File(getBackupsDir(), "configs");
        ensureDirectory(configsDir);

        // Move settings.xml from the backups directory into the configs directory
        File oldSettingsFile = new File(getBackupsDir(), "settings.xml");
        // This check runs on every call; after the first move no old file remains.
        if (oldSettingsFile.exists()) {
            oldSettingsFile.renameTo(new File(configsDir, "settings.xml"));
        }
        return configsDir;
    }

    public static File getDatabasesDir(Context context) {
        // The parent of the files directory is the app's data root, so databases and shared_prefs
        // sit beside files.
        return ensureDirectory(new File(context.getFilesDir().getParentFile(), "databases"));
    }

    public static File getSharedPrefsDir(Context context) {
        return ensureDirectory(new File(context.getFilesDir().getParentFile(), "shared_prefs"));
    }

    /**
     * Returns file as a directory path. Example: if backups exists as a plain file, it is renamed
     * to renamedDir in the same parent and a backups directory is created. If nothing exists at
     * the path, the rename finds nothing to move and only mkdirs acts.
     */
    public static File ensureDirectory(File file) {
        // A file occupying the directory's path is moved out of the way
        if (!file.isDirectory()) {
            file.renameTo(new File(file.getParentFile(), "renamedDir"));
        }
        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }
}
