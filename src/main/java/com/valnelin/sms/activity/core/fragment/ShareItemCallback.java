/*
 * Dialog result handler for one trash item. It reads the message at the stored position, passes it
 * to MessageUtils.updateMessages as a one-element array, and then reloads the trash adapter.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.util.MessageUtils;

final class ShareItemCallback implements BaseDialogFragment.DialogResultListener {

    private final TrashFragment.TrashAdapter owner;
    private final int position;

    ShareItemCallback(TrashFragment.TrashAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        final TrashFragment.TrashAdapter owner = this.owner;
        final int position = this.position;
        final Message m = (Message) owner.trashFragment.adapter.getItem(position);
        if (m != null) {
            MessageUtils.updateMessages(owner.trashFragment.getContext(), new Message[]{m});
        }
        owner.trashFragment.adapter.reload();
    }
}
