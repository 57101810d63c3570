/*
 * Tests DownloaderAsyncService fetching a file from a local HTTP server into a target path. The
 * intent's extras give the source URL, the target file and the action of a broadcast sent when the
 * download ends. The subclass records the file passed to onDownloaded, and the test checks the
 * bytes written, that callback, the final broadcast and that the service left the foreground.
 */
package com.valnelin.thread;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.valnelin.sms.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloaderAsyncServiceTest {

    public static class FontDownloadService extends DownloaderAsyncService {
        File downloaded;

        @Override
        public void onDownloaded(URL source, File target) {
            downloaded = target;
        }
    }

    @Test
    public void downloadsIntoTheTargetAndSendsTheBroadcast() throws Exception {
        // Fills the body with the repeating pattern i mod 256, so a truncated, padded or reordered
        // copy fails the byte comparison.
        final byte[] body = new byte[5000];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) i;
        }
        // Null means the server keeps no list of requests.
        final HttpServer server = TestHost.serve("/fonts.zip", body, null);
        try {
            // Lies in a "fonts" subdirectory of the cache that the test never creates.
            final File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fonts/fonts.zip");
            final Intent intent = new Intent()
                    .putExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_SOURCE", TestHost.address(server, "/fonts.zip"))
                    .putExtra("com.valnelin.DownloadService.EXTRA_DOWNLOAD_TARGET", target.getPath())
                    .putExtra("com.valnelin.DownloadService.EXTRA_NOTIFY_BROADCAST", "com.valnelin.FONTS_DOWNLOADED");
            // Only create() is run. The handler is called directly later, so the test controls
            // when the download happens.
            final FontDownloadService service = Robolectric.buildService(FontDownloadService.class, intent).create().get();
            // An abort of an earlier download does not stop this one.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.valnelin.DownloadService.ABORT_DOWNLOAD"));
            // Idling delivers the abort broadcast before the download starts.
            shadowOf(Looper.getMainLooper()).idle();

            // Runs on the test thread and returns only after the file is written.
            service.onHandleIntent(intent);

            assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            assertEquals(target, service.downloaded);
            final List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Only the last broadcast is checked, so any earlier ones the service sent do not
            // matter.
            assertEquals("com.valnelin.FONTS_DOWNLOADED", broadcasts.get(broadcasts.size() - 1).getAction());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            server.stop(0);
        }
    }
}
