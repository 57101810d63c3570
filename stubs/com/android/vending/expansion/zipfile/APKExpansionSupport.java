package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Stand-in for the store's APK-expansion zip library (not served by any registry): opens expansion
 * files as one ZipResourceFile, in the order given (main first, then patch).
 */
public final class APKExpansionSupport {

    private APKExpansionSupport() {
    }

    /**
     * Given no paths, this returns an empty ZipResourceFile, not the library's null.
     */
    public static ZipResourceFile getResourceZipFile(final String[] paths) throws IOException {
        final ZipResourceFile resources = new ZipResourceFile();
        for (final String path : paths) {
            resources.zipFiles.add(new ZipFile(path));
        }
        return resources;
    }
}
