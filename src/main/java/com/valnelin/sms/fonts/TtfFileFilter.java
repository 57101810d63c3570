/*
 * Accepts file names ending in ".ttf" with case-sensitive matching, so ".TTF" is rejected; the
 * manager uses one shared instance to decide whether a pack folder is installed.
 */
package com.valnelin.sms.fonts;

import java.io.File;
import java.io.FilenameFilter;

final class TtfFileFilter implements FilenameFilter {

    private static final TtfFileFilter instance = new TtfFileFilter();

    @Override
    public final boolean accept(File dir, String filename) {
        return filename.endsWith(".ttf");
    }

    private TtfFileFilter() {
        super();
    }

    public final static FilenameFilter getInstance() {
        return instance;
    }

}
