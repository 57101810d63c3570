package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.providers.telephony.SmsMmsProvider;
import com.valnelin.sms.TestHost;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.SmsItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AndroidUpdaterServiceTest {

    private static final String ANN = "+15550000091";
    private static final String BOB = "+15550000092";

    @Before
    public void newProcess() {
        TestHost.newProcess();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(TestHost.app().getPackageName());
        Robolectric.buildContentProvider(SmsMmsProvider.class).create("sms;mms");
    }

    private static SmsItem save(String address, String body, int type) {
        // Received messages (type 1) are saved unread and every other type is saved read, so the
        // first test starts with two unread rows.
        return TestHost.saveSms(address, body, System.currentTimeMillis(), type, type != 1);
    }

    /** Rows of the system's SMS store that match the selection. */
    private static int system(String selection, String... args) {
        try (Cursor cursor = TestHost.app().getContentResolver().query(Uri.parse("content://sms"), null, selection, args, null)) {
            // Returns the number of matching rows; try-with-resources closes the cursor.
            return cursor.getCount();
        }
    }

    @Test
    public void theAppsChangesAreMirroredIntoTheSystemStore() throws Exception {
        final SmsItem hello = save(ANN, "Hello", 1);
        final SmsItem reply = save(ANN, "Hi back", 2);
        final SmsItem other = save(BOB, "Other", 1);

        AndroidUpdaterService.syncAll(TestHost.app());
        TestHost.await(() -> system(null) == 3, AndroidUpdaterService.class);
        // Of the three copied rows, only the two received ones, Hello and Other, are unread.
        assertEquals(2, system("address=? AND read=0", ANN) + system("address=? AND read=0", BOB));

        AndroidUpdaterService.markConversation(TestHost.app(), hello.conversationId);
        TestHost.await(() -> system("address=? AND read=0", ANN) == 0, AndroidUpdaterService.class);

        AndroidUpdaterService.deleteMessages(TestHost.app(), reply);
        TestHost.await(() -> system("address=?", ANN) == 1, AndroidUpdaterService.class);

        // Deleting the conversation removes every row with that address from the system store.
        AndroidUpdaterService.deleteConversations(TestHost.app(), TestHost.store().getConversation(other.conversationId));
        TestHost.await(() -> system("address=?", BOB) == 0, AndroidUpdaterService.class);

        // Passing true makes the added message arrive as read, even though it was saved as an
        // unread received message.
        AndroidUpdaterService.addMessages(TestHost.app(), true, save(BOB, "Back again", 1));
        TestHost.await(() -> system("address=? AND read=1 AND body='Back again'", BOB) == 1, AndroidUpdaterService.class);
    }

    @Test
    public void abortFromTheProgressNotificationStopsTheCopy() throws Exception {
        save(ANN, "Hello", 1);
        AndroidUpdaterService.syncAll(TestHost.app());
        final Intent intent = TestHost.startedService(AndroidUpdaterService.class);
        // The service is built directly so that onHandleIntent can run on a separate thread while
        // this thread presses Abort.
        final AndroidUpdaterService service = Robolectric.buildIntentService(AndroidUpdaterService.class, intent).create().get();

        final MessageRepository repository = MessageRepository.ensureLockState();
        // The repository lock is held while Abort is pressed, so the copy writes no row before the
        // abort is seen. The release sits in finally so the worker can still finish if an
        // assertion fails.
        repository.acquire();
        final Thread worker = new Thread(() -> service.onHandleIntent(intent));
        try {
            worker.start();
            TestHost.await(() -> shadowOf(service).getLastForegroundNotificationId() == 18);
            final Notification progress = shadowOf(service).getLastForegroundNotification();
            assertEquals("Abort", progress.actions[0].title.toString());
            progress.actions[0].actionIntent.send();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            repository.release();
        }
        // Joining the worker makes sure the copy has ended before the system store is counted;
        // zero rows show that the abort stopped it.
        worker.join();
        assertEquals(0, system(null));
    }
}
