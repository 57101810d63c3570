package com.valnelin.filedialog;

import app.function.Filter2;

/**
 * One shared instance; a ignores the item and returns access$1800 for every item.
 */
final class FileDialogPredicate implements Filter2 {

    private static final FileDialogPredicate INSTANCE = new FileDialogPredicate();

    private FileDialogPredicate() {
    }

    public static Filter2 getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object item) {
        return FileDialogActivity.access$1800();
    }

}
