/*
 * Shared predicate whose answer ignores the tested item and comes from a static FileDialogActivity
 * call.
 */
package com.valnelin.filedialog;

import app.function.Predicate;

final class FileDialogPredicate implements Predicate {

    private static final FileDialogPredicate INSTANCE = new FileDialogPredicate();

    private FileDialogPredicate() {
    }

    public static Predicate getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object item) {
        // The item argument is not used, so every item gets the same answer at a given moment.
        return FileDialogActivity.access$1800();
    }

}
