/*
 * Base for background jobs run by AsyncExecutorService. A subclass supplies doInBackground2, and
 * the service attaches a TaskHandle as host. Progress, messages and errors all go through that
 * host, whose runOnUi moves the display work to the UI thread. Each publishing method therefore
 * needs host to be set first.
 */
package com.valnelin.thread;

import android.content.Context;

import app.common.Tasks;
import com.valnelin.R;

/**
 * Asynchronous executor task
 */
public abstract class AsyncExecutorTask extends Tasks.Base {

    /**
     * Process-wide counter. Each construction takes the current value, so the first task gets id
     * 1.
     */
    private static int nextIndex = 1;

    final int id;

    public transient AsyncExecutorService.TaskHandle host;

    protected transient AsyncExecutorService service;

    /**
     * For AsyncExecutorService: 1 shows a progress dialog, 8 makes it a spinner, 32 lets the user
     * cancel it.
     */
    final int flags;

    public AsyncExecutorTask(int flags) {
        this.id = nextIndex++;
        this.flags = flags;
    }

    public AsyncExecutorTask() {
        this(0);
    }

    /**
     * Tests bit 0x10. For example, flags 48 (32 + 16) passes both this and hasFlagBit32.
     */
    final boolean hasFlagBit16() {
        return (flags & 0x00000010) == 0x00000010;
    }

    final boolean hasFlagBit32() {
        return (flags & 0x00000020) == 0x00000020;
    }

    public boolean hasFlagBit1() {
        return (flags & 0x00000001) == 0x00000001;
    }

    private long total;

    /**
     * Only stores the maximum for setProgress, which otherwise publishes against a total of 0.
     */
    @Deprecated
    @Override
    public final void setTotal(long m) {
        this.total = m;
    }

    @Deprecated
    @Override
    public final void setProgress(long r) {
        publishProgress(r, total);
    }

    /**
     * Writes r and m into the host's shared progress object on the calling thread, then queues
     * showProgress for the UI thread.
     */
    public final void publishProgress(long r, long m) {
        AsyncExecutorService.TaskHandle handle = host;
        handle.progress.setMax(m);
        handle.progress.value = r;
        handle.runOnUi(handle::showProgress);
    }

    /**
     * Resolves the string through the host's service, keeps it in handle.message and queues it for
     * display on the UI thread.
     */
    public final void setMessage(int textId) {
        AsyncExecutorService.TaskHandle handle = host;
        CharSequence text = handle.service.getString(textId);
        handle.message = text.toString();
        handle.runOnUi(() -> handle.showMessage(text));
    }

    protected String getMessage(Context context) {
        return context.getString(R.string.please_wait);
    }

    public static void onPreExecute() {
    }

    protected boolean showsProgress() {
        return hasFlagBit1();
    }

    public final boolean hasActivity() {
        return host.getActivity() != null;
    }

    public static void onStart() {
    }

    public void onResult(Object r) {
    }

    public void onUpdate(Object r) {
    }

    public void onFinish() {
    }

    @Override
    public final void finish() {
    }

    @Override
    @Deprecated
    public final boolean isCancelled() {
        return host.service.cancelled;
    }

    /**
     * Also sets the cancelled flag on service if one has been assigned. isCancelled reads that
     * kind of flag through host.service.
     */
    @Override
    public void cancel() {
        super.cancel();
        if (service != null) {
            service.cancelled = true;
        }
    }

    @Override
    public final void succeed() {
    }

    public final void showError(Exception e) {
        Runnable messageRunnable = MessageRunnable.create(this, e.getMessage());
        host.runOnUi(messageRunnable);
    }

    public abstract Object doInBackground2();
}
