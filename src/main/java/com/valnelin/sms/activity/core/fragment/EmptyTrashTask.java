/*
 * Background task that empties the trash through the message store and then reloads the trash
 * fragment's list.
 */
package com.valnelin.sms.activity.core.fragment;

import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.thread.AsyncExecutorTask;

final class EmptyTrashTask extends AsyncExecutorTask {
    final TrashFragment fragment;

    EmptyTrashTask(final TrashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object doInBackground2() {
        MessageRepository repository = MessageRepository.ensureLockState();
        MessageStore channel = repository.acquire();
        try {
            channel.emptyTrash();
        } finally {
            repository.release();
        }
        return null;
    }

    @Override
    public final void onFinish() {
        // The list reloads before super.onFinish runs.
        fragment.adapter.reload();
        super.onFinish();
    }
}
