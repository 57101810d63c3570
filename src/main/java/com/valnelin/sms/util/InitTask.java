package com.valnelin.sms.util;

import android.content.Context;

import com.valnelin.sms.R;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.thread.AsyncExecutorTask;

/**
 * Imports the system's messages under the repository lock while showing the "initializing" message.
 */
public final class InitTask
    extends AsyncExecutorTask
{
    public InitTask() {
        super(5);
    }

    @Override
    protected final String getMessage(final Context context) {
        return context.getString(R.string.initializing);
    }

    @Override
    public final Object doInBackground2()
    {
        final MessageRepository dataLock = MessageRepository.ensureLockState();

        try {
            dataLock.acquire().importFromSystem(this);
        } finally {
            // The lock is released even if importFromSystem throws.
            dataLock.release();
        }

        return null;
    }

    @Override
    public final void onFinish() {
        super.onFinish();
        // Broadcasts event 32 with 0L through the host activity once the task finishes.
        MessageUtils.broadcastEvent(this.host.getHostActivity(), 32, 0L);
    }
}
