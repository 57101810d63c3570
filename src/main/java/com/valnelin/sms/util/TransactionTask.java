package com.valnelin.sms.util;

import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;

/**
 * Runs doInTransaction inside one database transaction while holding the repository lock. The
 * transaction ends before the lock is released.
 */
public abstract class TransactionTask extends AsyncTask<Object, Integer, Object>
{
    @Override
    protected Object doInBackground(final Object... params)
    {
        final MessageRepository dataLock = MessageRepository.ensureLockState();

        final MessageStore cache = dataLock.acquire();
        final SQLiteDatabase db = cache.getDatabase();
        try
        {
            db.beginTransaction();
            doInTransaction(cache);
            // If doInTransaction throws, this is skipped and endTransaction rolls the work back.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
            dataLock.release();
        }

        return null;
    }

    protected abstract void doInTransaction(final MessageStore cache);

}
