/*
 * Dialog result handler that deletes one trash item. When the dialog reports its result, it looks
 * up the message at the stored adapter position. It then deletes that message between repository
 * acquire and release and reloads the trash adapter.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.app.BaseDialogFragment;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;

final class DeleteItemCallback implements BaseDialogFragment.DialogResultListener {

    private final TrashFragment.TrashAdapter owner;
    private final int position;

    DeleteItemCallback(TrashFragment.TrashAdapter owner, int position) {
        this.owner = owner;
        this.position = position;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment dialog) {
        final TrashFragment.TrashAdapter owner = this.owner;
        final int position = this.position;
        final Message m = (Message) owner.trashFragment.adapter.getItem(position);
        if (m != null) {
            final MessageRepository repository = MessageRepository.ensureLockState();
            // The finally block calls release even when deleteMessage throws. The reload runs only
            // when a message was found at that position.
            try {
                repository.acquire().deleteMessage(m);
            } finally {
                repository.release();
            }
            owner.trashFragment.adapter.reload();
        }
    }
}
