/*
 * Shared stateless dialog listener that only dismisses whichever dialog reported the result.
 */
package com.valnelin.sms.activity.core;

import android.support.v4.app.DialogFragment;

import com.valnelin.app.BaseDialogFragment;

final class DismissDialogCallback implements BaseDialogFragment.DialogResultListener {

    private static final DismissDialogCallback INSTANCE = new DismissDialogCallback();

    private DismissDialogCallback() {
    }

    public static BaseDialogFragment.DialogResultListener getInstance() {
        return INSTANCE;
    }

    /**
     * The dialog must be a support-library DialogFragment; otherwise this cast throws
     * ClassCastException.
     */
    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        ((DialogFragment) dialog).dismiss();
    }

}
