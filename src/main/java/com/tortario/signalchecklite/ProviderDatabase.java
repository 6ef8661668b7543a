/*
 * Fills three SQLite key/name tables from a bundled CSV resource and answers name lookups from
 * them. createDatabase must run before any lookup, because it is what creates the tables; it
 * rebuilds all three inside one transaction, so a failed load rolls back to the tables as they
 * were. Table names are joined into the SQL text, so every name reaching a statement comes from
 * the fixed list, either through checkTable or as a literal.
 */
package com.tortario.signalchecklite;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * Provider names by CDMA SID ("sid"), MCC+MNC ("mccmnc") and EV-DO sector id ("gci"), built from
 * the res/raw/providers.csv lines "table,key,name" that ship with the app.
 */
public class ProviderDatabase {
    /**
     * These are the only table names that are ever put into SQL; checkTable rejects any other.
     */
    private static final List<String> TABLES = Arrays.asList("sid", "mccmnc", "gci");
    private final Context context;
    private final SignalCheckDbHelper dbHelper;

    public ProviderDatabase(Context context) {
        this.context = context;
        this.dbHelper = SignalCheckDbHelper.getInstance(context);
    }

    /**
     * Rebuilds the tables when the app's version changed or a table is missing or empty; true
     * when they are ready.
     */
    public boolean createDatabase(boolean versionChanged) throws IOException {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // All three tables are rebuilt even when only one is missing or empty, so they all come
        // from the same copy of the CSV.
        if (versionChanged || !tablesFilled(db)) {
            db.beginTransaction();
            try {
                for (String table : TABLES) {
                    // The drops are inside the transaction too, so an exception from loadProviders
                    // leaves the old tables and their rows in place.
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                    db.execSQL("CREATE TABLE " + table + " (key TEXT PRIMARY KEY, name TEXT NOT NULL)");
                }
                loadProviders(db);
                // Reached only when every line has loaded; an IOException or an unknown table name
                // skips it, so endTransaction rolls everything back and the exception goes on to
                // the caller.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // Checked again after a rebuild: a CSV with no line for one of the tables leaves that
        // table empty and the result false.
        return tablesFilled(db);
    }

    private boolean tablesFilled(SQLiteDatabase db) {
        for (String table : TABLES) {
            // The sqlite_master check comes first because counting the rows of a missing table
            // would throw; the || skips the count when the table is absent.
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                    new String[]{table}) == 0 || DatabaseUtils.queryNumEntries(db, table) == 0) {
                return false;
            }
        }
        return true;
    }

    private void loadProviders(SQLiteDatabase db) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getResources().openRawResource(R.raw.providers), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A # only marks a comment in the first column; a line with leading spaces before
                // the # is parsed as data.
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                // The limit of 3 keeps commas inside the name, so "sid,1234,A, B" gives key 1234
                // and name "A, B". The table field is not trimmed, so a space before its comma
                // makes checkTable throw.
                String[] fields = line.split(",", 3);
                SQLiteStatement insert = db.compileStatement(
                        "INSERT OR REPLACE INTO " + checkTable(fields[0]) + " (key, name) VALUES (?, ?)");
                insert.bindString(1, fields[1].trim());
                insert.bindString(2, fields[2].trim());
                insert.executeInsert();
                insert.close();
            }
        }
    }

    private static String checkTable(String table) {
        if (!TABLES.contains(table)) throw new IllegalArgumentException("No provider table " + table);
        return table;
    }

    public int getRecordCount(String table) {
        // The row count is cast to int, and a table name outside the list throws
        // IllegalArgumentException.
        return (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), checkTable(table));
    }

    /** The provider name for a SID or an MCC+MNC number, null when unknown. */
    public String lookup(String table, int key) {
        // The int is turned into decimal text because the keys are stored as TEXT and compared as
        // strings.
        return lookupKey(checkTable(table), String.valueOf(key));
    }

    /** The provider name for an EV-DO sector id (its first eight hex characters), null when unknown. */
    public String lookupGci(String sectorId) {
        // The table is fixed here, so it needs no check; the caller must pass the key in the form
        // the CSV stores it.
        return lookupKey("gci", sectorId);
    }

    private String lookupKey(String table, String key) {
        try (Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
                "SELECT name FROM " + table + " WHERE key = ?", new String[]{key})) {
            // Only the first match is read; the key is the primary key, so there is at most one
            // match.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
