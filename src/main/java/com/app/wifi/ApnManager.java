/*
 * Keeps MMS access point settings in the private preferences file "apn" under two key prefixes.
 * "default" holds what refresh last read from the system, and "custom" holds what save stored.
 * refresh queries the system's current carriers and writes the first MMS-capable row as the
 * default. loadApnAsync runs refresh on a pool thread and reports the result on the main thread.
 * getApn prefers custom over default and falls back to an empty ApnEntry. Each entry is four
 * string keys, kind.name, kind.mmsc, kind.port and kind.proxy.
 */
package com.app.wifi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;

import com.google.android.apn.ApnEntry;

/**
 * The MMS access point: a custom one when the user set it, else the system's current one, which
 * refresh copies into the app.
 */
public final class ApnManager {

    public interface ApnCallback {
        void onApnLoaded(ApnEntry entry);
    }

    private final Context context;

    public ApnManager(Context context) {
        // Only the application context is kept, so a passed Activity is not held by the pool
        // thread.
        this.context = context.getApplicationContext();
    }

    /**
     * Reads the system's current access point off the main thread; the callback gets it on the main
     * thread, or null where the system gives none.
     */
    public void loadApnAsync(final ApnCallback callback) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            // When refresh fails, the callback gets null even if a default was stored earlier.
            // When it succeeds, apply has already updated the in-memory preferences, so this read
            // sees the new entry.
            final ApnEntry entry = refresh(context) ? read(prefs(context), "default") : null;
            // A Handler on the main looper delivers the result, so the callback may touch views.
            new Handler(Looper.getMainLooper()).post(() -> callback.onApnLoaded(entry));
        });
    }

    /**
     * The system's access point as last read; an empty entry where none was.
     */
    public static ApnEntry loadDefault(Context context) {
        final ApnEntry entry = read(prefs(context), "default");
        // Callers always get an entry, and an empty one has a null mmsc, so it fails isValid.
        return entry != null ? entry : new ApnEntry();
    }

    public static void save(Context context, ApnEntry entry) {
        write(context, "custom", entry);
    }

    /**
     * The application's own file: the settings screen maps every name to its settings store.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("apn", Context.MODE_PRIVATE);
    }

    private static ApnEntry read(SharedPreferences prefs, String kind) {
        // An entry exists only when its mmsc key does. putString with null removes a key, so an
        // entry saved with a null mmsc reads back as no entry.
        if (!prefs.contains(kind + ".mmsc")) {
            return null;
        }
        final ApnEntry entry = new ApnEntry();
        entry.name = prefs.getString(kind + ".name", null);
        entry.mmsc = prefs.getString(kind + ".mmsc", null);
        entry.port = prefs.getString(kind + ".port", null);
        entry.proxy = prefs.getString(kind + ".proxy", null);
        return entry;
    }

    private static void write(Context context, String kind, ApnEntry entry) {
        // apply updates the in-memory values at once and writes them to disk in the background.
        prefs(context).edit()
                .putString(kind + ".name", entry.name)
                .putString(kind + ".mmsc", entry.mmsc)
                .putString(kind + ".port", entry.port)
                .putString(kind + ".proxy", entry.proxy)
                .apply();
    }

    public static ApnEntry getApn(Context context) {
        final SharedPreferences prefs = prefs(context);
        // Custom wins over the system's entry; with neither stored, an empty entry is returned.
        ApnEntry entry = read(prefs, "custom");
        if (entry == null) {
            entry = read(prefs, "default");
        }
        return entry != null ? entry : new ApnEntry();
    }

    /**
     * Reads the current MMS access point of the system. Apps that the system does not trust
     * may not read it; the one stored before is kept then.
     */
    public static boolean refresh(Context context) {
        // The column order fixes the indexes read below: 0 name, 1 mmsc, 2 port, 3 proxy, 4 type.
        final String[] columns = {Telephony.Carriers.NAME, Telephony.Carriers.MMSC, Telephony.Carriers.MMSPORT,
                Telephony.Carriers.MMSPROXY, Telephony.Carriers.TYPE};
        try (Cursor cursor = context.getContentResolver().query(
                Uri.withAppendedPath(Telephony.Carriers.CONTENT_URI, "current"), columns, null, null, null)) {
            // The query can return a null cursor. try-with-resources skips closing a null and
            // closes any other cursor.
            while (cursor != null && cursor.moveToNext()) {
                final String type = cursor.getString(4);
                // A row qualifies when its type is missing or lists mms, so "default,mms"
                // qualifies and "default" alone does not. The row must also have an MMSC.
                if ((type == null || type.isEmpty() || type.contains("mms")) && cursor.getString(1) != null) {
                    final ApnEntry entry = new ApnEntry();
                    entry.name = cursor.getString(0);
                    entry.mmsc = cursor.getString(1);
                    entry.port = cursor.getString(2);
                    entry.proxy = cursor.getString(3);
                    // Only the first qualifying row is stored, and returning at once still closes
                    // the cursor.
                    write(context, "default", entry);
                    return true;
                }
            }
        } catch (SecurityException ignored) {
        }
        // Returns false when no row qualifies or reading is refused, and the stored default stays
        // as it was.
        return false;
    }
}
