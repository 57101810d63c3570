/*
 * Holds one section's values in memory and answers SharedPreferences reads from them, while writes
 * go through the editor that newEditor returns. The read methods try stored values first, then a
 * defaults map that populate builds lazily on the first read that misses. copyFrom can merge
 * another section into those defaults. typeOf, format and parse convert values to and from the
 * type code and text kept in the table.
 */
package com.valnelin;

import android.content.SharedPreferences;
import android.net.Uri;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * One section of the settings store: the values stored for it, the defaults its populate gives,
 * and its listeners. The SharedPreferences getters return the stored value or the given default;
 * the read methods fall back to the populated defaults. Stored _type codes: 1 Integer, 2 Long,
 * 3 Float, 4 Double, 5 String, 6 Boolean (1/0), 7 encoded string.
 */
public abstract class SqlPreferences implements SharedPreferences {

    /**
     * Guarded by this object's lock; the manager's editor locks the section before changing it.
     */
    final Map<String, Object> stored = new HashMap<>();
    final Set<String> encoded = new HashSet<>();
    /**
     * A copy-on-write set, so commit can iterate it outside the lock while listeners register or
     * unregister.
     */
    final Set<OnSharedPreferenceChangeListener> listeners = new CopyOnWriteArraySet<>();
    private Map<String, Object> defaults;

    /**
     * Puts the default values; runs once, on the first read that needs them.
     */
    protected synchronized void populate(Map<String, Object> values) {
    }

    public abstract ExtendedEditor newEditor();

    /**
     * Built on first need; populate runs with the lock held and fills the map in place.
     */
    private synchronized Map<String, Object> defaults() {
        if (defaults == null) {
            defaults = new HashMap<>();
            populate(defaults);
        }
        return defaults;
    }

    /**
     * The other section's values, stored ones over its defaults, become defaults of this one.
     */
    public final synchronized void copyFrom(SqlPreferences other) {
        // populate for this section runs first if it has not run yet, so copied values replace its
        // defaults for the same keys. The other section's stored values are put after its defaults
        // and win for keys found in both. This section's own stored values still override
        // everything copied.
        Map<String, Object> target = defaults();
        synchronized (other) {
            target.putAll(other.defaults());
            target.putAll(other.stored);
        }
    }

    private synchronized Object read(String key) {
        Object value = stored.get(key);
        return value != null ? value : defaults().get(key);
    }

    private synchronized Object get(String key) {
        return stored.get(key);
    }

    public final String readString(String key) {
        Object value = read(key);
        return value == null ? null : value.toString();
    }

    public final String readEncodedString(String key) {
        return readString(key);
    }

    /**
     * A missing key with no default gives 0. A text value goes through Double, so "12.9" reads as
     * 12.
     */
    public final int readInt(String key) {
        return number(read(key), 0).intValue();
    }

    public final long readLong(String key) {
        return number(read(key), 0L).longValue();
    }

    public final float readFloat(String key) {
        return number(read(key), 0f).floatValue();
    }

    public final boolean readBoolean(String key) {
        return bool(read(key), false);
    }

    public final Uri readUri(String key) {
        String value = readString(key);
        return value == null ? null : Uri.parse(value);
    }

    @Override
    public final synchronized Map<String, ?> getAll() {
        return new HashMap<>(stored);
    }

    @Override
    public final String getString(String key, String defValue) {
        Object value = get(key);
        return value == null ? defValue : value.toString();
    }

    @Override
    public final Set<String> getStringSet(String key, Set<String> defValues) {
        // Sets are never stored, so the caller's default is returned.
        return defValues;
    }

    @Override
    public final int getInt(String key, int defValue) {
        // Unlike readInt, these getters ignore the populate defaults and use the caller's
        // defValue.
        return number(get(key), defValue).intValue();
    }

    @Override
    public final long getLong(String key, long defValue) {
        return number(get(key), defValue).longValue();
    }

    @Override
    public final float getFloat(String key, float defValue) {
        return number(get(key), defValue).floatValue();
    }

    @Override
    public final boolean getBoolean(String key, boolean defValue) {
        return bool(get(key), defValue);
    }

    @Override
    public final synchronized boolean contains(String key) {
        return stored.containsKey(key);
    }

    @Override
    public final Editor edit() {
        return newEditor();
    }

    @Override
    public final void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Text values (as a preference screen saves them) are parsed.
     */
    private static Number number(Object value, Number defValue) {
        // Non-numeric text throws NumberFormatException from Double.valueOf.
        return value == null ? defValue : value instanceof Number ? (Number) value : Double.valueOf(value.toString());
    }

    private static boolean bool(Object value, boolean defValue) {
        // Text other than "true", in any case, reads as false, including "1"; parse has already
        // turned a stored "1" into true.
        return value == null ? defValue : value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    static int typeOf(Object value) {
        // Anything that is not one of these number types or a Boolean, including String, gets code
        // 5.
        return value instanceof Integer ? 1
                : value instanceof Long ? 2
                : value instanceof Float ? 3
                : value instanceof Double ? 4
                : value instanceof Boolean ? 6
                : 5;
    }

    static Object parse(int type, String text) {
        // Codes 5 and 7, and any unknown code, keep the text. Code 6 accepts "1", as format writes
        // it, and also "true". Malformed numbers throw NumberFormatException.
        switch (type) {
            case 1:
                return Integer.valueOf(text);
            case 2:
                return Long.valueOf(text);
            case 3:
                return Float.valueOf(text);
            case 4:
                return Double.valueOf(text);
            case 6:
                return "1".equals(text) || Boolean.parseBoolean(text);
            default:
                return text;
        }
    }

    static String format(Object value) {
        // Booleans become 1 or 0 to match parse; a null value throws, and write calls this only
        // for non-null values.
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
    }
}
