/*
 * SQLite helpers that build schema and migration statements by string concatenation and run them
 * with execSQL. TableBuilder assembles a CREATE TABLE, and TableRebuilder changes a table's
 * columns by copying through a temporary table. The static methods cover single drop, index,
 * add-column, rename and copy steps. Names and values are inserted verbatim, so callers must pass
 * valid SQL text.
 */
package com.valnelin.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.common.CharBufferText;
import app.common.TextAppender;

public abstract class DatabaseHelper extends SQLiteOpenHelper {

    public static final class TableBuilder {

        private final StringBuilder sql;

        private TableBuilder(String tableName) {
            this.sql = new StringBuilder();
            sql.append("CREATE TABLE ");
            sql.append(tableName).append(" (");
        }

        /**
         * Every column ends with ", " and execute strips the last one. For example,
         * addIdColumn().addColumn("a", "TEXT") on table t gives CREATE TABLE t (_id INTEGER
         * PRIMARY KEY AUTOINCREMENT, a TEXT);.
         */
        public final TableBuilder addColumn(String columnName, String type) {
            sql.append(columnName).append(" ").append(type).append(", ");
            return this;
        }

        public final TableBuilder addIdColumn() {
            return addColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
        }

        /**
         * Needs at least one column, because otherwise the delete removes the opening " (". Call
         * it only once, since it edits the buffer in place.
         */
        public final void execute(SQLiteDatabase db) {
            sql.delete(sql.length() - 2, sql.length());
            sql.append(");");

            db.execSQL(sql.toString());
        }
    }

    private int version = 0;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public static TableBuilder createTable(String tableName) {
        return new TableBuilder(tableName);
    }

    public static void dropTable(SQLiteDatabase db, String tableName) {
        db.execSQL("DROP TABLE IF EXISTS " + tableName + ";");
    }

    public static void createIndex(SQLiteDatabase db, String table, String column) {
        // For example, table notes and column title give the index idx_notes_title.
        String name = "idx_" + table + "_" + column;
        db.execSQL("CREATE INDEX " + name + " ON " + table + "(" + column + ");");
    }


    public static final class TableRebuilder {
        private final String tableName;
        private final StringBuilder columnDefs;
        private final StringBuilder columnNames;

        TableRebuilder(String tableName) {
            this.tableName = tableName;
            columnDefs = new StringBuilder();
            columnNames = new StringBuilder();
        }

        public final TableRebuilder addIdColumn() {
            columnDefs.append(", _id INTEGER PRIMARY KEY");
            columnNames.append(", _id");
            return this;
        }

        /**
         * Source and target pair by position: the n-th added column is filled from the n-th
         * sourceColumn. The leading ", " is dropped in rebuild.
         */
        public final TableRebuilder addColumn(String sourceColumn, String name, String dataType) {
            columnDefs.append(", ").append(name).append(" ").append(dataType);
            columnNames.append(", ").append(sourceColumn);

            return this;
        }

        /**
         * Renames the old table to tmp_ plus its name, creates the new table, copies the rows and
         * drops the temporary table. If no columns were added, substring(2) throws.
         */
        public final void rebuild(SQLiteDatabase db) {
            String tmpTableName = "tmp_" + tableName;
            String createTableCols = columnDefs.substring(2);
            String selectTableCols = columnNames.substring(2);

            db.execSQL("ALTER TABLE " + tableName + " RENAME TO " + tmpTableName + ";");
            db.execSQL("CREATE TABLE " + tableName + " (" + createTableCols + ");");
            db.execSQL("INSERT INTO " + tableName + " SELECT " + selectTableCols + " FROM " + tmpTableName + ";");
            db.execSQL("DROP TABLE " + tmpTableName + ";");
        }
    }

    public static TableRebuilder rebuildTable(String tableName) {
        return new TableRebuilder(tableName);
    }

    /**
     * defaultValue goes in through its string form, so 0 gives DEFAULT 0, and a text default needs
     * its own quotes.
     */
    public static void addColumn(SQLiteDatabase db, String tableName, String columnName, String dataType, Object defaultValue) {
        db.execSQL("ALTER TABLE " + tableName + " ADD " + columnName + " " + dataType + " DEFAULT " + defaultValue + ";");
    }

    public static void renameTable(SQLiteDatabase db, String fromTable, String toTable) {
        db.execSQL("ALTER TABLE " + fromTable + " RENAME TO " + toTable + ";");
    }

    /**
     * Rows copy by position, with toCols[i] receiving fromCols[i], so both arrays need the same
     * length and order.
     */
    public static void copyColumns(SQLiteDatabase db, String fromTable, String[] fromCols, String toTable, String[] toCols) {
        TextAppender toColsText = new CharBufferText();
        for (String col : toCols) {
            toColsText.appendAll(new Object[]{col}).append(',');
        }
        toColsText.removeLast();

        TextAppender fromColsText = new CharBufferText();
        for (String col : fromCols) {
            fromColsText.appendAll(new Object[]{col}).append(',');
        }
        fromColsText.removeLast();

        db.execSQL("INSERT INTO " + toTable + " (" + toColsText.toString() + ") SELECT " + fromColsText.toString() + " FROM " + fromTable + ";");
    }

    /**
     * String.valueOf turns null into "null". For example, (1, null) gives {"1", "null"}.
     */
    public static String[] toStringArray(Object... objects) {
        String[] array = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            array[i] = String.valueOf(objects[i]);
        }
        return array;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onDowngrade(db, oldVersion, newVersion);
    }

}
