/*
 * Confirmation handler that deletes the MMS part currently shown in the composer and redraws the
 * composer.
 */
package com.valnelin.sms.activity.core;

import com.valnelin.app.BaseDialogFragment;

final class RemoveSlideCallback implements BaseDialogFragment.DialogResultListener {

    private final ComposeMMSActivity activity;

    RemoveSlideCallback(ComposeMMSActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDialogResult(final BaseDialogFragment dialog) {
        final ComposeMMSActivity a = activity;
        // currentPart must be in parts, since indexOf gives -1 otherwise and the remove below
        // would throw; the index is looked up before discard runs.
        int position = a.parts.indexOf(a.currentPart);
        a.currentPart.discard();
        a.parts.remove(position);
        a.refreshViews();
    }

}
