/*
 * Keeps preference sections in SQLite tables and caches them in memory. getPreferences and
 * getKindPrefs create a section through the overridable factory methods, fill it with load on
 * first request and return the same object afterwards. Each section reads and writes only its own
 * rows, which selection and selectionArgs pick: either the whole table, or the rows whose source
 * column equals its kindValue. Its Editor gathers changes, and commit applies them to the
 * in-memory map under the section's lock and, for persistent sections, replaces the matching rows
 * in one transaction. getDirtyPrefs and writeXml turn loaded sections into an export.
 */
package com.valnelin;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.valnelin.utils.DatabaseHelper;

import app.xml.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Settings kept in SQLite tables. A simple table ("_key, _type, _value") holds one section; a kind
 * table has a source column in front, and holds one section per source value, such as a contact
 * address or a built-in "_" name. Sections are loaded once and kept in memory.
 */
public abstract class SqlPreferenceManager {

    /**
     * The column order load reads: index 0 is the key, 1 the type code and 2 the text value,
     * matching the parameters of put.
     */
    private static final String[] COLUMNS = {"_key", "_type", "_value"};

    protected final Context context;
    private final SQLiteOpenHelper helper;
    /**
     * Simple sections keyed by table name, each loaded once and then reused; access is guarded by
     * this manager's lock.
     */
    private final Map<String, SimplePreferences> sections = new HashMap<>();
    /**
     * Maps each kind table name to its sections keyed by source value; getKindMap hands out the
     * inner maps live.
     */
    private final Map<String, Map<String, KindPreferences>> kinds = new HashMap<>();

    protected SqlPreferenceManager(Context context, SQLiteOpenHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    /**
     * Each row holds one key; _type holds the code that parse uses to rebuild the value from the
     * _value text.
     */
    public static void createTable(SQLiteDatabase db, String table) {
        DatabaseHelper.createTable(table)
                .addColumn("_key", "text")
                .addColumn("_type", "int")
                .addColumn("_value", "text")
                .execute(db);
    }

    /**
     * Same layout with the source column first; load and write select rows by sourceColumn=?, so
     * several sections share the table.
     */
    public static void createKindTable(SQLiteDatabase db, String table, String sourceColumn) {
        DatabaseHelper.createTable(table)
                .addColumn(sourceColumn, "text")
                .addColumn("_key", "text")
                .addColumn("_type", "int")
                .addColumn("_value", "text")
                .execute(db);
    }

    /**
     * The kind is the table name. Loading happens inside the synchronized method, so two threads
     * asking for a new section get the same instance and the table is read only once.
     */
    public final synchronized SqlPreferences getPreferences(String kind) {
        SimplePreferences prefs = sections.get(kind);
        if (prefs == null) {
            prefs = createSimplePrefs(kind);
            prefs.load();
            sections.put(kind, prefs);
        }
        return prefs;
    }

    /**
     * The cache key within the kind's map is the value alone, so source matters only when the
     * section is first created; a later call with another source for the same value returns the
     * earlier section.
     */
    public final synchronized KindPreferences getKindPrefs(String kind, String source, String value) {
        Map<String, KindPreferences> map = getKindMap(kind);
        KindPreferences prefs = map.get(value);
        if (prefs == null) {
            prefs = createKindPrefs(kind, source, value);
            prefs.load();
            map.put(value, prefs);
        }
        return prefs;
    }

    /**
     * The live map of the sections of a kind loaded so far, keyed by source value.
     */
    public final synchronized Map<String, KindPreferences> getKindMap(String kind) {
        // Created empty on first use, so callers can add to it or iterate it, and getDirtyPrefs
        // and deleteKindPref see what they put there.
        Map<String, KindPreferences> map = kinds.get(kind);
        if (map == null) {
            map = new HashMap<>();
            kinds.put(kind, map);
        }
        return map;
    }

    /**
     * Loads every section stored in a kind table.
     */
    public final synchronized void loadKinds(String kind, String source) {
        Map<String, KindPreferences> map = getKindMap(kind);
        // Reads every row of the table in one query and groups the rows by the first column.
        // Cached sections get the rows put on top of what they hold. New sections are created
        // without load, because this query already covers their rows, and later getKindPrefs calls
        // find them in the map.
        Cursor cursor = helper.getReadableDatabase().query(kind,
                new String[]{source, "_key", "_type", "_value"}, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // A null source value becomes a null map key, so such rows also form a section.
                String value = cursor.getString(0);
                KindPreferences prefs = map.get(value);
                if (prefs == null) {
                    prefs = createKindPrefs(kind, source, value);
                    map.put(value, prefs);
                }
                prefs.put(cursor.getString(1), cursor.getInt(2), cursor.getString(3));
            }
        } finally {
            // Closed in finally, so the cursor is released even when put throws, for example on a
            // number that parse cannot read.
            cursor.close();
        }
    }

    /**
     * Drops the section and its stored rows.
     */
    public final synchronized void deleteKindPref(String kind, String value) {
        // Only a cached section is deleted; for a value not in the map nothing is touched.
        KindPreferences prefs = getKindMap(kind).remove(value);
        if (prefs != null) {
            Editor editor = prefs.createEditor();
            // Has the same effect as clear(). With no changes, commit empties stored and encoded,
            // write deletes every row matching the section's selection when it is persistent, and
            // no listener is called because the change map is empty.
            editor.flags = 1;
            editor.commit();
        }
    }

    /**
     * The loaded sections that hold stored values and go into exports.
     */
    public final Iterable<BasePreferences> getDirtyPrefs() {
        List<BasePreferences> result = new ArrayList<>();
        List<BasePreferences> all;
        // The sections are copied under the manager lock, and getAll runs afterwards outside it,
        // so each section's own lock is taken without also holding the manager's.
        synchronized (this) {
            all = new ArrayList<BasePreferences>(sections.values());
            for (Map<String, KindPreferences> map : kinds.values()) {
                all.addAll(map.values());
            }
        }
        for (BasePreferences prefs : all) {
            // A section qualifies only when both flags are set and it has at least one stored
            // value; populate defaults do not count, because getAll returns only stored values.
            if (prefs.exportable && prefs.persistent && !prefs.getAll().isEmpty()) {
                result.add(prefs);
            }
        }
        return result;
    }

    /**
     * A hook for subclasses to return their own section subclass, for example one that overrides
     * populate; getPreferences calls load on the result.
     */
    protected SimplePreferences createSimplePrefs(String kind) {
        return new SimplePreferences(kind);
    }

    protected KindPreferences createKindPrefs(String kind, String source, String value) {
        return new KindPreferences(kind, source, value);
    }

    /**
     * Returns the entry name only, without package or type; getResourceId does the reverse lookup
     * in this app's package and returns 0 when no resource matches.
     */
    public final String getResourceName(int id) {
        return context.getResources().getResourceEntryName(id);
    }

    public final int getResourceId(String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Binds a section to its table and, for kind sections, to the source column and value that
     * select its rows; a null sourceColumn makes the whole table one section.
     */
    public abstract class BasePreferences extends SqlPreferences {
        final String tableName;
        final String sourceColumn;
        public final String kindValue;
        /**
         * Read only by getDirtyPrefs; false keeps the section out of exports while it is still
         * stored.
         */
        public boolean exportable = true;
        /**
         * A section that is not persistent keeps its changes in memory only.
         */
        public boolean persistent = true;

        BasePreferences(String tableName, String sourceColumn, String kindValue) {
            this.tableName = tableName;
            this.sourceColumn = sourceColumn;
            this.kindValue = kindValue;
        }

        @Override
        public final ExtendedEditor newEditor() {
            return createEditor();
        }

        /**
         * Each call gives a fresh Editor with no changes; edits from two editors take effect in
         * the order they commit.
         */
        public final SqlPreferenceManager.Editor createEditor() {
            return new SqlPreferenceManager.Editor(this);
        }

        final void load() {
            // Queries with the section's own selection, so a kind section sees only the rows whose
            // source column equals kindValue. Rows are added to what is already in memory, which
            // is not cleared first.
            Cursor cursor = helper.getReadableDatabase().query(tableName, COLUMNS,
                    selection(null), selectionArgs(null), null, null, null);
            try {
                while (cursor.moveToNext()) {
                    put(cursor.getString(0), cursor.getInt(1), cursor.getString(2));
                }
            } finally {
                cursor.close();
            }
        }

        /**
         * Rebuilds the value from its text with parse. Type 7 keeps the text as it is and marks
         * the key encoded, so writeXml and write store it with 7 again.
         */
        final synchronized void put(String key, int type, String text) {
            stored.put(key, parse(type, text));
            if (type == 7) {
                encoded.add(key);
            }
        }

        /**
         * The rows of this section, or of one key when key is given.
         */
        final String selection(String key) {
            // For sourceColumn "address" and key "k" this gives "address=? AND _key=?"; with no
            // source column it gives "_key=?". With neither, it gives null, which queries or
            // deletes the whole table.
            String where = sourceColumn == null ? null : sourceColumn + "=?";
            return key == null ? where : where == null ? "_key=?" : where + " AND _key=?";
        }

        /**
         * Arguments follow the order of the placeholders in selection: kindValue "x" and key "k"
         * give {"x", "k"}. Returns null when there are none, matching a null selection.
         */
        final String[] selectionArgs(String key) {
            List<String> args = new ArrayList<>();
            if (sourceColumn != null) {
                args.add(kindValue);
            }
            if (key != null) {
                args.add(key);
            }
            return args.isEmpty() ? null : args.toArray(new String[0]);
        }

        /**
         * Writes the table name, the kind pair when there is one, and one Value child per stored
         * key; populate defaults are not written.
         */
        public final synchronized void writeXml(XmlElement table) {
            table.setAttribute("name", tableName);
            if (sourceColumn != null) {
                table.setAttribute("kindName", sourceColumn).setAttribute("kindValue", kindValue);
            }
            // Encoded keys are tagged 7 instead of their Java type so that readXml marks them
            // encoded again; format writes booleans as 1 or 0.
            for (Map.Entry<String, Object> entry : stored.entrySet()) {
                table.addElement("Value")
                        .setAttribute("key", entry.getKey())
                        .setAttribute("type", encoded.contains(entry.getKey()) ? 7 : typeOf(entry.getValue()))
                        .setAttribute("value", format(entry.getValue()));
            }
        }
    }

    /**
     * A section that spans its whole table.
     */
    public class SimplePreferences extends BasePreferences {
        public SimplePreferences(String kind) {
            super(kind, null, null);
        }
    }

    /**
     * A section made of the rows whose source column holds value.
     */
    public class KindPreferences extends BasePreferences {
        public KindPreferences(String kind, String source, String value) {
            super(kind, source, value);
        }
    }

    /**
     * Changes are kept until commit or apply, which write them to memory and, for a persistent
     * section, to its table. Flag 1 first wipes the section.
     */
    public final class Editor implements ExtendedEditor {
        /**
         * Only bit 1 is read. clear or deleteKindPref sets it, and it wipes memory and rows before
         * the changes are applied.
         */
        public int flags;
        private final BasePreferences prefs;
        /**
         * Pending values by key, where a null value means removal; a later call for the same key
         * replaces the earlier one.
         */
        private final Map<String, Object> changes = new HashMap<>();
        /**
         * Keys whose pending value is encoded. put removes the key, so a plain setter called after
         * setEncodedString leaves a plain value.
         */
        private final Set<String> encodedKeys = new HashSet<>();

        Editor(BasePreferences prefs) {
            this.prefs = prefs;
        }

        private Editor put(String key, Object value) {
            changes.put(key, value);
            encodedKeys.remove(key);
            return this;
        }

        @Override
        public Editor setString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor setInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor setBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor setLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor setEncodedString(String key, String value) {
            // put clears the encoded mark, so the mark is added only after it.
            put(key, value);
            encodedKeys.add(key);
            return this;
        }

        @Override
        public Editor removeKey(String key) {
            return put(key, null);
        }

        @Override
        public Editor putString(String key, String value) {
            return put(key, value);
        }

        @Override
        public Editor putStringSet(String key, Set<String> values) {
            // String sets cannot be stored; getStringSet likewise always returns the default
            // passed to it.
            throw new UnsupportedOperationException();
        }

        @Override
        public Editor putInt(String key, int value) {
            return put(key, value);
        }

        @Override
        public Editor putLong(String key, long value) {
            return put(key, value);
        }

        @Override
        public Editor putFloat(String key, float value) {
            return put(key, value);
        }

        @Override
        public Editor putBoolean(String key, boolean value) {
            return put(key, value);
        }

        @Override
        public Editor remove(String key) {
            return put(key, null);
        }

        @Override
        public Editor clear() {
            // The wipe runs before this editor's changes whatever the call order, so values put
            // before clear in the same editor survive.
            flags |= 1;
            return this;
        }

        /**
         * Takes the "Value" children that writeXml wrote.
         */
        public final void readXml(XmlElement table) {
            // Each child becomes a pending change through put, so commit is still needed. A
            // missing or non-numeric type throws NumberFormatException and leaves the earlier
            // children pending.
            for (XmlElement element : table.getElements()) {
                String key = element.getAttributeValue("key");
                int type = Integer.parseInt(element.getAttributeValue("type"));
                put(key, SqlPreferences.parse(type, element.getAttributeValue("value")));
                // put has just cleared the mark, so it is set again for encoded entries.
                if (type == 7) {
                    encodedKeys.add(key);
                }
            }
        }

        @Override
        public boolean commit() {
            synchronized (prefs) {
                // The wipe comes first so that the changes below land on an empty section.
                if ((flags & 1) != 0) {
                    prefs.stored.clear();
                    prefs.encoded.clear();
                }
                for (Map.Entry<String, Object> change : changes.entrySet()) {
                    String key = change.getKey();
                    if (change.getValue() == null) {
                        prefs.stored.remove(key);
                    } else {
                        prefs.stored.put(key, change.getValue());
                    }
                    // The encoded mark follows the last setter for the key; removals drop the
                    // mark.
                    if (encodedKeys.contains(key)) {
                        prefs.encoded.add(key);
                    } else {
                        prefs.encoded.remove(key);
                    }
                }
                // A section that is not persistent keeps the result in memory only, and nothing is
                // written.
                if (prefs.persistent) {
                    write();
                }
            }
            // The editor is not reset, so committing it again applies the same changes and
            // notifies them again.
            for (SharedPreferences.OnSharedPreferenceChangeListener listener : prefs.listeners) {
                for (String key : changes.keySet()) {
                    listener.onSharedPreferenceChanged(prefs, key);
                }
            }
            return true;
        }

        @Override
        public void apply() {
            // Runs synchronously, like commit, including the database write on the caller's
            // thread.
            commit();
        }

        private void write() {
            // One transaction, so all rows change or none: endTransaction without
            // setTransactionSuccessful rolls back.
            SQLiteDatabase db = helper.getWritableDatabase();
            db.beginTransaction();
            try {
                if ((flags & 1) != 0) {
                    // For a kind section this deletes only its own rows, not the whole table.
                    db.delete(prefs.tableName, prefs.selection(null), prefs.selectionArgs(null));
                }
                ContentValues row = new ContentValues();
                for (Map.Entry<String, Object> change : changes.entrySet()) {
                    String key = change.getKey();
                    Object value = change.getValue();
                    // The key's old row is deleted before the insert, so a committed key keeps one
                    // row and a removal is just this delete.
                    db.delete(prefs.tableName, prefs.selection(key), prefs.selectionArgs(key));
                    if (value != null) {
                        // The row object is reused, so it is cleared of the previous key's
                        // columns.
                        row.clear();
                        if (prefs.sourceColumn != null) {
                            row.put(prefs.sourceColumn, prefs.kindValue);
                        }
                        row.put("_key", key);
                        row.put("_type", encodedKeys.contains(key) ? 7 : SqlPreferences.typeOf(value));
                        row.put("_value", SqlPreferences.format(value));
                        db.insert(prefs.tableName, null, row);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
}
