/*
 * Downloads one URL to a file per intent, on the IntentService worker thread, and shows a progress
 * notification with an abort action. The abort broadcast reaches the receiver registered in
 * onCreate, which sets aborted. The copy loop in download checks that flag after every read. After
 * each attempt, whether it succeeded or not, an optional caller-named broadcast is sent and the
 * notification is stopped.
 */
package com.valnelin.thread;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import app.common.SizeFormatter;
import com.valnelin.R;
import com.valnelin.notification.ProgressNotification;
import com.valnelin.utils.DelayedTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloaderAsyncService extends IntentService {

    public ProgressNotification notification;
    private BroadcastReceiver abortReceiver;
    /**
     * Written by the receiver on the main thread and read by the copy loop on the worker thread.
     * It is reset at the start of each intent.
     */
    public boolean aborted;

    public DownloaderAsyncService() {
        super(DownloaderAsyncService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        abortReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                aborted = true;
            }
        };
        IntentFilter filter = new IntentFilter("com.valnelin.DownloadService.ABORT_DOWNLOAD");
        registerReceiver(abortReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(abortReceiver);
        super.onDestroy();
    }

    @Override
    public void onHandleIntent(Intent intent) {
        aborted = false;
        String source = intent.getStringExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_SOURCE");
        String target = intent.getStringExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_TARGET");
        // An intent missing either extra is ignored: it gets no notification, toast or broadcast.
        if (source != null && target != null) {
            File dest = new File(target);
            File parentDir = dest.getParentFile();
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            String notificationMessage = intent.getStringExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_MESSAGE");
            if (notificationMessage == null) {
                notificationMessage = getString(R.string.notify_downloading, dest.getName());
            }

            notification = new ProgressNotification(this);
            notification.setIcon(android.R.drawable.stat_sys_download);
            notification.setAbortAction("com.valnelin.DownloadService.ABORT_DOWNLOAD");
            notification.setTitle(notificationMessage);

            // A malformed source or any download failure lands in the catch and is reported as a
            // toast with the exception text.
            try {
                URL url = new URL(source);
                notification.start(16576, this);

                DelayedTask.showToast(this, notificationMessage, Toast.LENGTH_LONG);
                download(url, dest);
            } catch (Exception e) {
                e.printStackTrace();
                DelayedTask.showToast(this, e.getMessage(), Toast.LENGTH_LONG);
            } finally {
                // Runs on every path, including aborts and failures, so this broadcast alone does
                // not tell a listener that the download succeeded.
                String notifyBroadcast = intent.getStringExtra("com.valnelin.DownloadService.EXTRA_NOTIFY_BROADCAST");
                if (notifyBroadcast != null) {
                    sendBroadcast(new Intent(notifyBroadcast));
                }
                dismissNotification();
            }
        }
    }

    private void dismissNotification() {
        notification.stop(this);
    }

    private void download(URL source, File target) throws IOException {
        URLConnection urlConnection = source.openConnection();
        // Returns -1 when the server sends no length, and that value becomes the notification
        // maximum.
        int fileSize = urlConnection.getContentLength();
        notification.maxProgress = fileSize;

        InputStream inputStream = urlConnection.getInputStream();

        // Copies in 2048-byte chunks. After three full reads, progress is 6144 and the info line
        // shows both sizes formatted.
        byte[] data = new byte[2048];

        InputStream fis = new BufferedInputStream(inputStream);

        File parentDir = target.getParentFile();
        parentDir.mkdirs();

        OutputStream fos = new BufferedOutputStream(new FileOutputStream(target));
        try {
            int progress = 0, count;
            // The abort flag is tested after each read, so a chunk read after an abort is dropped
            // rather than written.
            while ((count = fis.read(data)) > 0 && !aborted) {
                progress += count;

                fos.write(data, 0, count);
                notification.setInfo(SizeFormatter.format(progress) + "/" + SizeFormatter.format(fileSize));
                notification.update(progress);
            }
        } finally {
            // Runs even if a read or write throws, so the file handles are released before the
            // exception reaches onHandleIntent.
            fos.flush();
            fos.close();
            fis.close();
        }
        // An aborted copy leaves a partial file, which is deleted here, and onDownloaded is
        // skipped.
        if (aborted) {
            target.delete();
            return;
        }
        onDownloaded(source, target);
    }

    /**
     * Hook called on the worker thread only after a complete, unaborted copy. An IOException it
     * throws is caught and shown as a toast by onHandleIntent.
     */
    public void onDownloaded(URL source, File target) throws IOException {

    }
}
