/*
 * Derives where an expansion file should sit from the package name and the file's version-based
 * name, and tests whether it is there. isDelivered needs mounted external storage and a regular
 * file at that path.
 */
package com.valnelin.expansion;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Finds the app's expansion files in the shared OBB folder, &lt;storage&gt;/Android/obb/&lt;package&gt;.
 */
public final class ExpansionHelper {

    private ExpansionHelper() {
    }

    static File getExpansionFile(final Context context, final XAPKDownloaderActivity.ExpansionFile file) {
        final String packageName = context.getPackageName();
        // Example: for package p this is <external storage>/Android/obb/p, and the file inside is
        // main.134.p.obb.
        final File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        return new File(obbDir, file.getFileName(packageName));
    }

    public static boolean isDelivered(final Context context, final XAPKDownloaderActivity.ExpansionFile file) {
        // The storage state is checked first, so an unmounted card gives false at once; isFile
        // also gives false for a folder with that name.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && getExpansionFile(context, file).isFile();
    }

    /**
     * The store's download service for expansion files, which the licence key would open, is not
     * on this host: a missing file stays missing, and the callers show their placeholders until
     * the file is placed in the OBB folder.
     */
    public static void ensureDownloaded(final Context context, final String key, final XAPKDownloaderActivity.ExpansionFile file) {
    }
}
