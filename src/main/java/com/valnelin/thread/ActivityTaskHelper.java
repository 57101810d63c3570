package com.valnelin.thread;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.valnelin.utils.ActivityHelper;

/**
 * Runs tasks for its activity: AsyncExecutorTasks go to AsyncExecutorService and report to the
 * activity while it is started.
 */
public class ActivityTaskHelper extends ActivityHelper {

    FragmentActivity activity;
    private FragmentActivity owner;

    /**
     * The last AsyncExecutorTask this helper ran.
     */
    public AsyncExecutorTask task;

    public static boolean isTaskRunning() {
        return AsyncExecutorService.running > 0;
    }

    @Override
    public void onActivityCreate(FragmentActivity activity, Bundle saved) {
        this.owner = activity;
        this.activity = activity;
    }

    /**
     * BaseActivity calls onStart when it resumes and onStop when it pauses: tasks report to the
     * activity only while it is resumed.
     */
    @Override
    public void onStart() {
        activity = owner;
    }

    @Override
    public void onStop() {
        activity = null;
    }

    public void execute(AsyncExecutorTask task) {
        this.task = task;
        AsyncExecutorService.startTask(owner, task, this);
    }

    public void execute(AsyncTask<Void, ?, ?> task) {
        task.execute();
    }
}
