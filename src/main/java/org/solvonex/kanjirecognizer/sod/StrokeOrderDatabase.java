/*
 * Local SQLite stroke data source, opened as a lazily created singleton from a file in the app's
 * storage directory. Both lookups join the kanji and stroke tables and sort by stroke number. They
 * build a JSON string with "kanji", "unicode" and a "paths" array, and return null when no strokes
 * match, like the HTTP source does on a 404.
 */
package org.solvonex.kanjirecognizer.sod;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.kanjirecognizer.detail.SqliteDatabaseBase;
import org.solvonex.recognizer.uitl.UnicodeUtils;

public class StrokeOrderDatabase extends SqliteDatabaseBase implements StrokeDataSource {
    private static StrokeOrderDatabase instance;

    private StrokeOrderDatabase(String path) {
        super(path);
    }

    /**
     * This only checks that the file exists. KrQuizAnswerDetails uses it, along with a preference
     * and the license, to choose between this source and the server.
     */
    public static boolean isDatabaseInstalled(Context context) {
        File storageDir = KanjiRecognizerPreferences.getStorageDirectory(context);
        File dbFile = new File(storageDir, KanjiRecognizerPreferences.STROKE_ORDER_DB);
        return dbFile.exists();
    }

    private static String getDatabasePath(Context context) {
        File storageDir = KanjiRecognizerPreferences.getStorageDirectory(context);
        File dbFile = new File(storageDir, KanjiRecognizerPreferences.STROKE_ORDER_DB);
        return dbFile.getAbsolutePath();
    }

    /**
     * Synchronized so that concurrent first calls create just one instance. The path is fixed on
     * the first call, so a later change of storage directory does not affect it.
     */
    public synchronized static StrokeOrderDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new StrokeOrderDatabase(getDatabasePath(context));
        }
        return instance;
    }

    @Override
    public String getStrokeDataByKanji(String kanji) {
        Cursor cursor = null;
        try {
            // The kanji is passed as a bound argument, not concatenated into the SQL.
            cursor = getDb().rawQuery("select s.path from kanji k, stroke s " +
                    "where s.kanji_id=k._id and k.kanji=? order by stroke_number",
                    new String[]{kanji});
            // A kanji with no stroke rows, or with no entry at all, yields null.
            if (cursor.getCount() == 0) {
                return null;
            }
            // The result looks like {"kanji":…,"unicode":…,"paths":[first stroke,…]}.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("kanji", kanji);
            jsonObject.put("unicode", UnicodeUtils.toUnicodeNumber(kanji));
            addStrokePaths(cursor, jsonObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            // The cursor is closed on every exit, including the early null return.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public String getStrokeDataByUnicode(String unicodeNumber) {
        Cursor cursor = null;
        try {
            cursor = getDb().rawQuery("select s.path from kanji k, stroke s " +
                    "where s.kanji_id=k._id and k.unicode_number=? order by stroke_number",
                    new String[]{unicodeNumber});
            if (cursor.getCount() == 0) {
                return null;
            }
            JSONObject jsonObject = new JSONObject();
            // The kanji field is rebuilt from the unicode number, so both lookups produce the same
            // fields.
            jsonObject.put("kanji", UnicodeUtils.fromUnicodeNumber(unicodeNumber));
            jsonObject.put("unicode", unicodeNumber);
            addStrokePaths(cursor, jsonObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * This reads column 0 row by row in query order, so array index i holds stroke i+1. It
     * consumes the cursor.
     */
    private void addStrokePaths(Cursor cursor, JSONObject jsonObject) {
        try {
            JSONArray strokes = new JSONArray();
            while (cursor.moveToNext()) {
                strokes.put(cursor.getString(0));
            }
            jsonObject.put("paths", strokes);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }
}
