/*
 * Tests ActivityTaskHelper running a task through AsyncExecutorService for a BaseActivity.
 * execute() keeps the task in the helper and starts the service. While the activity lives,
 * progress is shown in a ProgressDialogFragment tagged "com.valnelin.DIALOG_PROGRESS", and the
 * fragment is removed after the result. If the activity is destroyed first, the task still
 * finishes and the helper stops reporting a running task. The tasks reuse RecordingTask from
 * AsyncExecutorServiceTest, which records its callbacks in fields.
 */
package com.valnelin.thread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.valnelin.app.BaseActivity;
import com.valnelin.app.ProgressDialogFragment;
import com.valnelin.sms.TestHost;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ActivityTaskHelperTest {

    public static class HostActivity extends BaseActivity {
    }

    /**
     * Captures the hosting activity and its progress dialog inside onUpdate. By the time the test
     * checks, the dialog has already been removed.
     */
    static class CountTask extends AsyncExecutorServiceTest.RecordingTask {
        FragmentActivity shownIn;
        ProgressDialogFragment dialog;

        CountTask() {
            super(false);
        }

        @Override
        protected boolean showsProgress() {
            return true;
        }

        @Override
        public Object doInBackground2() {
            // The later assertions expect progress 3 and max 10, so the first argument is the
            // progress and the second is the maximum.
            publishProgress(3, 10);
            return super.doInBackground2();
        }

        @Override
        public void onUpdate(Object result) {
            // Read through the task's host only when hasActivity() is true.
            shownIn = hasActivity() ? host.getActivity() : null;
            dialog = (ProgressDialogFragment) shownIn.getSupportFragmentManager().findFragmentByTag("com.valnelin.DIALOG_PROGRESS");
            super.onUpdate(result);
        }
    }

    @Test
    public void activityTaskShowsProgressAndReachesItsResult() throws Exception {
        final HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        final CountTask task = new CountTask();

        activity.taskHelper.execute(task);
        // execute() keeps the task in the helper's task field.
        assertSame(task, activity.taskHelper.task);
        // Builds the service from the intent execute() started and waits until the task calls
        // onFinish.
        AsyncExecutorServiceTest.runStartedService(task);

        // The result is the service's package name, as RecordingTask returns it.
        assertEquals("com.valnelin.sms", task.updated);
        assertSame(activity, task.shownIn);
        assertEquals(10, task.dialog.progressDialog.getMax());
        assertEquals(3, task.dialog.progressDialog.getProgress());
        // After the result, the progress fragment is gone from the activity.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("com.valnelin.DIALOG_PROGRESS"));
        assertFalse(ActivityTaskHelper.isTaskRunning());
    }

    @Test
    public void taskEndsWhenItsActivityClosedBeforeIt() throws Exception {
        final ActivityController<HostActivity> controller = Robolectric.buildActivity(HostActivity.class).setup();
        final CountDownLatch closed = new CountDownLatch(1);
        // The background step blocks on the latch, so the activity can be destroyed while the task
        // is still running.
        final AsyncExecutorServiceTest.RecordingTask task = new AsyncExecutorServiceTest.RecordingTask(false) {
            @Override
            protected boolean showsProgress() {
                return true;
            }

            @Override
            public Object doInBackground2() {
                try {
                    closed.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.doInBackground2();
            }
        };

        controller.get().taskHelper.execute(task);
        // The service is started by hand here because runStartedService would wait for the task to
        // finish. The task cannot finish until the latch is released below, so that wait would
        // never end.
        Robolectric.buildService(AsyncExecutorService.class, shadowOf(controller.get().getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // The activity is destroyed before the latch is released, so the result arrives with no
        // activity to receive it.
        controller.pause().stop().destroy();
        closed.countDown();
        TestHost.await(() -> task.finished);

        assertTrue(task.finished);
        assertFalse(ActivityTaskHelper.isTaskRunning());
    }
}
