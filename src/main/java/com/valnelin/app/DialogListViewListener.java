/*
 * Turns a tap on a dialog list row into a dismissal: the row position goes to the owning builder's
 * callback as the result.
 */
package com.valnelin.app;

import com.valnelin.list.BaseListAdapter;

final class DialogListViewListener implements BaseListAdapter.ClickListener {

    private final ThemedDialogBuilderImpl dialog;

    @Override
    public final void onClick(int position) {
        dialog.callback.onDismissed(position);
    }

    DialogListViewListener(ThemedDialogBuilderImpl dialog) {
        this.dialog = dialog;
    }
}
