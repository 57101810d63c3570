/*
 * Deferred call that asks an InputMethodManager to show the soft keyboard for one EditText;
 * GingerbreadCompat posts it 10 ms after requesting focus.
 */
package com.valnelin.utils;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class KeyboardShowRunnable implements Runnable {

    private final InputMethodManager manager;
    private final EditText text;

    public static Runnable of(InputMethodManager manager, EditText text) {
        return new KeyboardShowRunnable(manager, text);
    }

    private KeyboardShowRunnable(InputMethodManager manager, EditText text) {
        this.manager = manager;
        this.text = text;
    }

    @Override
    public void run() {
        manager.showSoftInput(text, 0);
    }
}
