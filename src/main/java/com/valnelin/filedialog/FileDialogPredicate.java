package com.valnelin.filedialog;

import c.a.a.i;

/**
 * One shared instance; a ignores the item and returns access$1800 for every item.
 */
final class FileDialogPredicate implements i {

    private static final FileDialogPredicate INSTANCE = new FileDialogPredicate();

    private FileDialogPredicate() {
    }

    public static i getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean a(Object item) {
        return FileDialogActivity.access$1800();
    }

}
