/*
 * IntentService base that keeps a process-wide partial wake lock held from startWakefulService
 * until doWakefulWork finishes. Each start acquires once and each handled intent releases once,
 * through a reference-counted lock. Intents are redelivered after the process is killed, and a
 * redelivered start takes its own hold.
 */
package com.valnelin.utils;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public abstract class WakefulIntentService extends IntentService {

    public WakefulIntentService(String name) {
        super(name);
        // Asks the system to redeliver the intent if the process dies before onHandleIntent
        // returns.
        setIntentRedelivery(true);
    }

    /**
     * Static, so all subclasses share one lock; reference counting makes each acquire need its own
     * release.
     */
    private static PowerManager.WakeLock wakeLock;

    private static PowerManager.WakeLock getWakeLock(Context context) {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakefulIntentService");
            wakeLock.setReferenceCounted(true);
        }
        return (wakeLock);
    }

    public static void startWakefulService(Context context, Intent intent) {
        // Acquired before startService so the device stays awake until the service picks up the
        // intent.
        getWakeLock(context).acquire();
        context.startService(intent);
    }

    public static void startWakefulService(Context context, Class<? extends WakefulIntentService> klass) {
        Intent intent = new Intent(context, klass);
        startWakefulService(context, intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((flags & START_FLAG_REDELIVERY) != 0) {
            // A redelivered intent has no matching acquire in this process, so one is taken here
            // to balance the release in onHandleIntent.
            getWakeLock(this).acquire();
        }

        super.onStartCommand(intent, flags, startId);

        // Overrides the value returned by super so unfinished intents are always redelivered.
        return (START_REDELIVER_INTENT);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            try {
                // Runs even if doWakefulWork throws; an intent started with plain startService
                // reaches this release with no matching hold.
                getWakeLock(this).release();
            }
            catch (RuntimeException e) {
                // release failures are ignored
            }
        }
    }

    protected abstract void doWakefulWork(Intent intent);
}
