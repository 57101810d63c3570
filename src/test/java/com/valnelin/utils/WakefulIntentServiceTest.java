/*
 * Tests that WakefulIntentService acquires a wake lock when the service is started and holds it
 * while doWakefulWork runs. The lock must be released once the handler returns. The service is
 * built from the recorded start intent and its handler is run directly, so the lock can be checked
 * before, during and after the work.
 */
package com.valnelin.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.PowerManager;

import com.valnelin.sms.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class WakefulIntentServiceTest {

    public static class WorkService extends WakefulIntentService {
        /**
         * Static, so the lock state seen inside the work can be read after the handler returns.
         */
        static boolean heldDuringWork;

        public WorkService() {
            super("WorkService");
        }

        @Override
        public void doWakefulWork(Intent intent) {
            heldDuringWork = ShadowPowerManager.getLatestWakeLock().isHeld();
        }
    }

    @Before
    public void newProcess() {
        TestHost.endProcess();
    }

    @Test
    public void workRunsUnderAWakeLockThatIsReleasedAfterwards() {
        final Application app = RuntimeEnvironment.getApplication();
        // The lock is taken here, before the service exists, which is why it already reads as held
        // on the next lines.
        WakefulIntentService.startWakefulService(app, WorkService.class);
        final PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        final Intent started = shadowOf(app).getNextStartedService();
        final WorkService service = Robolectric.buildService(WorkService.class, started).create().get();
        // Called on the test thread, so the lock has been released by the time this call returns.
        service.onHandleIntent(started);

        assertTrue(WorkService.heldDuringWork);
        assertFalse(lock.isHeld());
    }
}
