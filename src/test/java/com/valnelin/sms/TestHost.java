/*
 * Collects static helpers with which tests play the device and process around the app. Some build
 * inputs the system would deliver: an SMS_DELIVER broadcast, provider rows, a local HTTP server
 * and a stub binder for the phone's SMS service. Others run what the system would run, draining
 * the started-service queue while the main looper idles. endProcess resets, by reflection, the
 * static singletons and threads the app keeps, so the next test starts as in a new process. Most
 * helpers reach the application through app().
 */
package com.valnelin.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.widget.TextView;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.ISms;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.valnelin.sms.data.ContactLookup;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;
import com.valnelin.sms.data.SmsItem;
import com.valnelin.sms.emoji.EmojiStore;
import com.valnelin.sms.emoji.EmoticonManager;
import com.valnelin.sms.fonts.AppPreferences;
import com.valnelin.sms.fonts.FontPackManager;
import com.valnelin.sms.service.SendMessageSMSService;
import com.valnelin.thread.AsyncExecutorService;
import com.valnelin.utils.DatabaseHelper;
import com.valnelin.utils.TaskRunner;
import com.valnelin.utils.WakefulIntentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * What the device does around the app in the tests: SMS PDUs, the phone's SMS service, starting
 * the services the app asks for, and a fresh process for each test.
 */
public final class TestHost {

    public static SmartSMSApplication app() {
        // The cast throws ClassCastException if the running application is of any other class.
        return (SmartSMSApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The phone's SMS service, which SmsManager asks for the subscription when it splits a text;
     * nothing is sent yet.
     */
    public static void installSmsService() {
        // Clearing the shadow's last multipart parameters first means a later read sees only what
        // the current test sent.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        // The proxy does no work for any ISms call. asBinder gets a fresh Binder, int-returning
        // methods get 1, boolean ones false, and everything else null.
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
                TestHost.class.getClassLoader(), new Class<?>[] {ISms.class}, (proxy, method, args) ->
                        method.getName().equals("asBinder") ? new Binder()
                                : method.getReturnType() == int.class ? (Object) 1
                                : method.getReturnType() == boolean.class ? (Object) false : null));
    }

    /** The store's billing service, bound as com.android.vending's: it owns nothing and takes no payment. */
    public static void installStore() {
        // The component pairs the store's package name with the class name of the
        // InAppBillingService built here.
        final ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app().getPackageManager()).addServiceIfNotPresent(store);
        // The intent filter lets an implicit bind with the billing action resolve to that
        // component.
        shadowOf(app().getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Binds to the component are answered with the binder of a Robolectric-built
        // InAppBillingService.
        shadowOf(app()).setComponentNameAndServiceForBindService(store,
                Robolectric.setupService(InAppBillingService.class).onBind(null));
    }

    public static String dialogMessage() {
        // Throws if no dialog was shown or the latest one has no TextView under
        // android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * An SMS_DELIVER broadcast as the phone sends it: one GSM SMS-DELIVER PDU in 7-bit text.
     */
    public static Intent smsDeliver(String from, String text) throws Exception {
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        final String digits = from.replace("+", "");
        // The length byte counts the digits without the plus; for "+123" it is 3. The byte after
        // it is chosen by whether the number began with a plus.
        pdu.write(new byte[] {0, 4, (byte) digits.length(), (byte) (from.startsWith("+") ? 0x91 : 0x81)});
        // semiOctets packs the sender's digits two per byte.
        pdu.write(semiOctets(digits));
        pdu.write(new byte[] {0, 0});
        // The same fixed time field goes into every PDU built here.
        pdu.write(semiOctets("24031512300000"));
        // Text outside the 7-bit alphabet makes this call throw, which smsDeliver passes on
        // through its throws clause.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(text));
        // The pdus extra holds an array with one PDU, and format names its encoding.
        return new Intent("android.provider.Telephony.SMS_DELIVER")
                .putExtra("pdus", new Object[] {pdu.toByteArray()})
                .putExtra("format", "3gpp");
    }

    /**
     * Packs decimal digits two per byte with the two digits of each pair swapped, padding an odd
     * count with F. For "123", the padded "123F" becomes 0x21 and then 0xF3.
     */
    private static byte[] semiOctets(String digits) {
        if (digits.length() % 2 == 1) {
            digits += "F";
        }
        final byte[] octets = new byte[digits.length() / 2];
        for (int i = 0; i < octets.length; i++) {
            // Base 16 lets Character.digit read the F pad as 15.
            octets[i] = (byte) ((Character.digit(digits.charAt(2 * i + 1), 16) << 4) | Character.digit(digits.charAt(2 * i), 16));
        }
        return octets;
    }

    /**
     * Runs the main looper and, as the system would, the started services of the given classes
     * (others are left), until done holds.
     */
    public static void await(Callable<Boolean> done, Class<?>... services) throws Exception {
        final List<Class<?>> run = Arrays.asList(services);
        // The deadline is wall-clock time, not looper time, because the app's executors run on
        // real threads.
        final long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app()).getNextStartedService()) != null) {
                final Class<?> type = Class.forName(intent.getComponent().getClassName());
                if (run.contains(type)) {
                    start(type, intent);
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(10);
        }
    }

    /** The next start the app asked for of the given service, passing over the others. */
    public static Intent startedService(Class<?> service) {
        Intent started;
        do {
            started = shadowOf(app()).getNextStartedService();
        } while (!service.getName().equals(started.getComponent().getClassName()));
        return started;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void start(Class<?> type, Intent intent) {
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService((Class) type, intent).create().handleIntent();
        } else {
            Robolectric.buildService((Class<? extends Service>) type, intent).create().startCommand(0, 1);
        }
    }

    /**
     * Tasks handed to AsyncExecutorService and not finished yet.
     */
    public static int tasksRunning() {
        // The counter is read by the field name running, so renaming that field fails at run time,
        // not at compile time.
        return ReflectionHelpers.<Integer>getStaticField(AsyncExecutorService.class, "running");
    }

    public static MessageStore store() {
        // release runs in finally, so it happens even when acquire throws; callers keep using the
        // returned store after the release.
        final MessageRepository repository = MessageRepository.ensureLockState();
        try {
            return repository.acquire();
        } finally {
            repository.release();
        }
    }

    /** An SMS in the app's store, saved as the receiver and the sender save theirs. */
    public static SmsItem saveSms(String address, String body, long date, int type, boolean read) {
        final SmsItem sms = new SmsItem();
        sms.address = address;
        sms.setBody(body);
        sms.date = date;
        sms.type = type;
        sms.read = read;
        store().saveSms(sms, 128);
        return sms;
    }

    public static long count(String sql, Object... args) {
        // args become strings through DatabaseHelper.toStringArray to bind the ? parameters; the
        // query must yield one numeric value, such as SELECT COUNT(*).
        return DatabaseUtils.longForQuery(store().getDatabase(), sql, DatabaseHelper.toStringArray(args));
    }

    /** A row in a content provider: column, value, column, value... */
    public static Uri insert(String uri, Object... pairs) {
        final ContentValues values = new ContentValues();
        // pairs are read two at a time, so an odd count throws ArrayIndexOutOfBoundsException.
        // Every value is stored as its String.valueOf text, so 1 becomes "1" and null becomes
        // "null".
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return app().getContentResolver().insert(Uri.parse(uri), values);
    }

    /** A contact in the contacts provider, with a phone row for each number; its id. */
    public static long contact(String name, String... numbers) {
        final ContentResolver resolver = app().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("display_name", name);
        // The contact id is the last path segment of the URI that the insert returns.
        final long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, values));
        for (String number : numbers) {
            // values is reused, and clear drops display_name so each phone row holds only
            // contact_id and data1.
            values.clear();
            values.put("contact_id", id);
            values.put("data1", number);
            resolver.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
        }
        return id;
    }

    public static void setPreference(String key, boolean value) {
        // commit writes synchronously, so the next read through AppPreferences sees the value.
        AppPreferences.getInstance().getPreferences("Preferences").edit().putBoolean(key, value).commit();
    }

    public static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * The store, the contacts, the emoji, the font packs, the wake lock, the local broadcasts and the
     * send queue's worker (waiting for the radio's report on its last message) are kept for the
     * process's life; a test
     * that is a new process drops them, once the store's tasks still under way have ended.
     */
    public static void endProcess() {
        // shutdown lets tasks already queued on the store's runner finish but accepts no new ones,
        // and the wait of up to 10 seconds keeps any task from still writing when the database
        // closes.
        final TaskRunner storeTasks = MessageRepository.ensureLockState().getLogger();
        final ExecutorService running = ReflectionHelpers.getField(storeTasks, "executor");
        running.shutdown();
        try {
            running.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // A new pool replaces the stopped one, so the same TaskRunner keeps working in the next
        // test.
        ReflectionHelpers.setField(storeTasks, "executor", Executors.newCachedThreadPool());
        final MessageStore store = ReflectionHelpers.getField(MessageRepository.ensureLockState(), "store");
        // store is null when nothing opened it since the last reset.
        if (store != null) {
            store.getDbHelper().close();
        }
        ReflectionHelpers.setField(MessageRepository.ensureLockState(), "store", null);
        ReflectionHelpers.setStaticField(ContactLookup.class, "instance", null);
        ReflectionHelpers.setStaticField(EmoticonManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EmojiStore.class, "instance", null);
        ReflectionHelpers.setStaticField(FontPackManager.class, "instance", null);
        ReflectionHelpers.setStaticField(WakefulIntentService.class, "wakeLock", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        final Queue<?> sendQueue = ReflectionHelpers.getStaticField(SendMessageSMSService.class, "messageQueue");
        final Class<?> worker = ReflectionHelpers.loadClass(TestHost.class.getClassLoader(),
                SendMessageSMSService.class.getName() + "$QueueWorker");
        final Object sender = ReflectionHelpers.getStaticField(worker, "instance");
        // The queue is cleared while holding its monitor, so code that synchronizes on the queue
        // never sees it half-cleared.
        synchronized (sendQueue) {
            sendQueue.clear();
        }
        // With no worker instance there is no thread to stop. Otherwise the thread is interrupted
        // and joined without a timeout, so it has ended before the instance is dropped.
        final Thread sending = sender == null ? null : ReflectionHelpers.getField(sender, "thread");
        if (sending != null) {
            sending.interrupt();
            try {
                sending.join();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ReflectionHelpers.setStaticField(worker, "instance", null);
        // FileProvider's static cache is emptied, so the paths are looked up again for the next
        // application.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * For tests with a lazy application: a new process whose application is created here.
     */
    public static void newProcess() {
        // endProcess comes first, so the application that getApplication then creates under lazy
        // loading finds no singletons from the previous one.
        endProcess();
        RuntimeEnvironment.getApplication();
    }

    /**
     * A server on 127.0.0.1 answering every request under path with body; the requested paths go
     * to requests where it is given.
     */
    public static HttpServer serve(String path, byte[] body, List<String> requests) throws IOException {
        // Port 0 lets the system choose a free port, which address reads back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            // requests may be null when the paths are not needed. The handler runs on the server's
            // thread, so a given list is filled from that thread.
            if (requests != null) {
                requests.add(exchange.getRequestURI().getPath());
            }
            // The exact body length is sent; HttpServer treats a length of 0 as chunked, so an
            // empty body goes out chunked with no data.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The address of path on a server that serve started. */
    public static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
