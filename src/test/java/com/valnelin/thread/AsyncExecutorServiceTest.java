/*
 * Tests AsyncExecutorService running an AsyncExecutorTask. startTask() marks a task as running and
 * starts the service, whose start command runs doInBackground2 away from the test thread. It then
 * calls onUpdate with the result, or onResult if the task was cancelled, then onFinish, and stops
 * itself. RecordingTask and runStartedService are shared with ActivityTaskHelperTest.
 */
package com.valnelin.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import com.valnelin.sms.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AsyncExecutorServiceTest {

    /**
     * Records which callbacks ran and with what value. It can cancel itself from inside the
     * background step.
     */
    static class RecordingTask extends AsyncExecutorTask {
        final boolean cancelItself;
        Object updated;
        Object cancelledResult;
        boolean finished;

        RecordingTask(boolean cancelItself) {
            super(16);
            this.cancelItself = cancelItself;
        }

        @Override
        public Object doInBackground2() {
            if (cancelItself) {
                cancel();
            }
            // Returns the service's package name, so every test can expect the known value
            // "com.valnelin.sms".
            return service.getPackageName();
        }

        @Override
        public void onUpdate(Object result) {
            updated = result;
        }

        @Override
        public void onResult(Object result) {
            // Named for what the tests show: onResult receives the result only when the task was
            // cancelled.
            cancelledResult = result;
        }

        @Override
        public void onFinish() {
            finished = true;
        }
    }

    /** Starts the service the way the system would for the last startService call, then waits for the task. */
    static AsyncExecutorService runStartedService(RecordingTask task) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Takes the intent recorded by the last startService call, so the service sees the same
        // extras the caller sent.
        final Intent started = shadowOf(app).getNextStartedService();
        final ServiceController<AsyncExecutorService> controller = Robolectric.buildService(AsyncExecutorService.class, started);
        final AsyncExecutorService service = controller.create().startCommand(0, 1).get();
        // Polls, because the task finishes off the test thread after the start command returns.
        TestHost.await(() -> task.finished);
        return service;
    }

    @Test
    public void backgroundTaskRunsToItsResult() throws Exception {
        final RecordingTask task = new RecordingTask(false);
        AsyncExecutorService.startTask(RuntimeEnvironment.getApplication(), task);
        // Reports running as soon as startTask returns, before any service has been created.
        assertTrue(ActivityTaskHelper.isTaskRunning());

        final AsyncExecutorService service = runStartedService(task);

        assertTrue(task.finished);
        assertEquals("com.valnelin.sms", task.updated);
        // An uncancelled task never gets onResult.
        assertNull(task.cancelledResult);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(!ActivityTaskHelper.isTaskRunning());
    }

    @Test
    public void cancelledTaskGetsOnResultInsteadOfOnUpdate() throws Exception {
        final RecordingTask task = new RecordingTask(true);
        AsyncExecutorService.startTask(RuntimeEnvironment.getApplication(), task);

        runStartedService(task);

        assertTrue(task.isCancelled());
        assertNull(task.updated);
        // The cancelled task still returns its value, but it is delivered to onResult instead of
        // onUpdate.
        assertEquals("com.valnelin.sms", task.cancelledResult);
    }
}
