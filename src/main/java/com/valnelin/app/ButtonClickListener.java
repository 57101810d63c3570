/*
 * Click listener for one dialog button. It keeps the owning ThemedDialogBuilderImpl and the
 * button's spec, and on each click passes that spec's action code to the builder's callback.
 */
package com.valnelin.app;

import android.view.View;

final class ButtonClickListener implements View.OnClickListener {

    private final ThemedDialogBuilderImpl dialog;
    private final ThemedDialogBuilderImpl.ButtonSpec button;

    private ButtonClickListener(ThemedDialogBuilderImpl dialog, ThemedDialogBuilderImpl.ButtonSpec button) {
        this.dialog = dialog;
        this.button = button;
    }

    public static View.OnClickListener create(ThemedDialogBuilderImpl dialog, ThemedDialogBuilderImpl.ButtonSpec button) {
        return new ButtonClickListener(dialog, button);
    }

    @Override
    public final void onClick(View v) {
        this.dialog.callback.onButtonClick(button.action);
    }
}
