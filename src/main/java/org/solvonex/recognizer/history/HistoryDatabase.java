package org.solvonex.recognizer.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;

import java.io.File;
import java.util.List;

/**
 * Lookup history and favourites, kept in history.db in the storage directory. Both tables have
 * the columns _id, character, reading, meaning and time (milliseconds since the epoch).
 */
public class HistoryDatabase {

    private static final String TAG = HistoryDatabase.class.getSimpleName();

    public static final String TABLE_HISTORY = "history";
    public static final String TABLE_FAVORITES = "favorites";
    private static final String[] COLUMNS = {"_id", "character", "reading", "meaning", "time"};

    private static HistoryDatabase instance;

    private final File file;
    private SQLiteDatabase database;

    private HistoryDatabase(File file) {
        this.file = file;
    }

    public static synchronized HistoryDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new HistoryDatabase(new File(KanjiRecognizerPreferences.getStorageDirectory(context), "history.db"));
        }
        return instance;
    }

    /**
     * Opens (and creates when missing) the database file. A file removed with the storage
     * directory (Settings) is created again.
     */
    private synchronized SQLiteDatabase getDb() {
        if (database != null && database.isOpen() && file.exists()) {
            return database;
        }
        close();
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create " + dir);
        }
        database = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String table : new String[]{TABLE_HISTORY, TABLE_FAVORITES}) {
            database.execSQL("create table if not exists " + table
                    + " (_id integer primary key autoincrement, character text not null,"
                    + " reading text, meaning text, time integer not null)");
        }
        return database;
    }

    private synchronized void close() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        database = null;
    }

    private long insertInto(String table, HistoryEntry entry) {
        ContentValues values = new ContentValues();
        values.put("character", entry.getCharCode());
        values.put("reading", entry.getReading());
        values.put("meaning", entry.getMeaning());
        values.put("time", entry.getTime());
        return getDb().insertOrThrow(table, null, values);
    }

    /** Adds a history row for one lookup; returns its id. */
    public long addEntry(HistoryEntry entry) {
        return insertInto(TABLE_HISTORY, entry);
    }

    /** The favourite id of a literal, or null when it is not a favourite. */
    public Long findFavoriteId(String literal) {
        Cursor c = getDb().query(TABLE_FAVORITES, new String[]{"_id"}, "character = ?",
                new String[]{literal}, null, null, "_id", "1");
        try {
            return c.moveToFirst() ? c.getLong(0) : null;
        } finally {
            c.close();
        }
    }

    /** Stars an entry (once per literal); returns the favourite id and sets it on the entry. */
    public long addFavorite(HistoryEntry entry) {
        Long id = findFavoriteId(entry.getCharCode());
        if (id == null) {
            id = insertInto(TABLE_FAVORITES, entry);
        }
        entry.setId(id);
        return id;
    }

    public void removeFavorite(long id) {
        getDb().delete(TABLE_FAVORITES, "_id = ?", new String[]{Long.toString(id)});
    }

    public void deleteHistory(long id) {
        getDb().delete(TABLE_HISTORY, "_id = ?", new String[]{Long.toString(id)});
    }

    public void clearHistory() {
        getDb().delete(TABLE_HISTORY, null, null);
    }

    /** All rows of a table, newest first. The caller closes the cursor. */
    public Cursor query(String table) {
        return getDb().query(table, COLUMNS, null, null, null, null,
                "time desc, _id desc");
    }

    public Cursor getFavorites() {
        return query(TABLE_FAVORITES);
    }

    public Cursor getHistory() {
        return query(TABLE_HISTORY);
    }

    /** Replaces every row of a table with the given entries, in one transaction. */
    public void replaceAll(String table, List<HistoryEntry> entries) {
        SQLiteDatabase db = getDb();
        db.beginTransaction();
        try {
            db.delete(table, null, null);
            for (HistoryEntry entry : entries) {
                insertInto(table, entry);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Reads the row under the cursor. */
    public static HistoryEntry readEntry(Cursor cursor) {
        HistoryEntry entry = new HistoryEntry(
                cursor.getString(cursor.getColumnIndexOrThrow("character")),
                cursor.getString(cursor.getColumnIndexOrThrow("reading")),
                cursor.getString(cursor.getColumnIndexOrThrow("meaning")));
        entry.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        int timeIndex = cursor.getColumnIndex("time");
        if (timeIndex != -1) {
            entry.setTime(cursor.getLong(timeIndex));
        }
        return entry;
    }
}
