/*
 * Singleton filename filter that accepts a file when ManageSpaceActivity.isMessagesDb accepts its
 * name; the directory argument is ignored.
 */
package com.valnelin.sms.activity.support;

import java.io.File;
import java.io.FilenameFilter;

final class MessagesDbFilter implements FilenameFilter {

    private static final MessagesDbFilter INSTANCE = new MessagesDbFilter();

    /**
     * Being private, this keeps the instance from getInstance the only one.
     */
    private MessagesDbFilter() {
    }

    public static FilenameFilter getInstance() {
        return INSTANCE;
    }

    @Override
    public final boolean accept(File dir, String filename) {
        return ManageSpaceActivity.isMessagesDb(filename);
    }

}
