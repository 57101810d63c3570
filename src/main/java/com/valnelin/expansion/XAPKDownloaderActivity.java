/*
 * Holds only the naming rule for the main expansion file; the outer class itself has no members.
 */
package com.valnelin.expansion;

/**
 * Names the expansion files the app needs from the store.
 */
public final class XAPKDownloaderActivity {

    /**
     * The main expansion file, version 134: main.134.&lt;package&gt;.obb.
     */
    public static final class ExpansionFile {

        /**
         * A fixed value, so changing it changes the file name ExpansionHelper looks for.
         */
        public final int fileVersion = 134;

        String getFileName(final String packageName) {
            return "main." + fileVersion + "." + packageName + ".obb";
        }
    }
}
