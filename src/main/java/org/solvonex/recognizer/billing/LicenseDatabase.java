package org.solvonex.recognizer.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.solvonex.recognizer.RecognizerApplication;

/**
 * The purchases saved on this device, in license.db in the app's database directory. A corrupt file
 * is kept (not silently deleted), so reading it throws SQLiteException and the app can tell the user.
 */
public class LicenseDatabase {
    private static final String TAG = LicenseDatabase.class.getSimpleName();

    static final String DATABASE_NAME = "license.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "licenses";

    private final Context context;
    private OpenHelper helper;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseErrorHandler() {
                @Override
                public void onCorruption(SQLiteDatabase db) {
                    Log.e(TAG, "License database is corrupt: " + db.getPath());
                }
            });
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (order_id TEXT, token TEXT, sku TEXT NOT NULL, "
                    + "purchase_time INTEGER, state TEXT NOT NULL, payload TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public LicenseDatabase(Context context) {
        this.context = context.getApplicationContext();
        helper = new OpenHelper(this.context);
    }

    /**
     * The application's license database.
     */
    public static LicenseDatabase getInstance(Context context) {
        return ((RecognizerApplication) context.getApplicationContext()).getLicenseDatabase();
    }

    /**
     * Stores the record as the one record of its sku (a later state, e.g. a refund, replaces the
     * earlier one).
     */
    public synchronized void saveRecord(LicenseRecord record) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("order_id", record.getOrderId());
        values.put("token", record.getToken());
        values.put("sku", record.getSku());
        values.put("purchase_time", record.getPurchaseTime());
        values.put("state", record.getState().name());
        values.put("payload", record.getDeveloperPayload());
        db.beginTransaction();
        try {
            db.delete(TABLE, "sku = ?", new String[]{record.getSku()});
            db.insertOrThrow(TABLE, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the stored record of the sku, or null when there is none
     * @throws SQLiteException when the database cannot be read
     * @throws IllegalArgumentException when the stored state is unknown
     */
    public synchronized LicenseRecord getRecord(String sku) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor c = db.query(TABLE, new String[]{"order_id", "token", "sku", "purchase_time", "state", "payload"},
                "sku = ?", new String[]{sku}, null, null, "purchase_time DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            return new LicenseRecord(LicenseRecord.State.valueOf(c.getString(4)), c.getString(0), c.getString(1),
                    c.getString(2), c.getLong(3), c.getString(5));
        } finally {
            c.close();
        }
    }

    /**
     * Deletes the database file when it cannot be read, so purchases can be restored into a new one.
     *
     * @return true if the file was corrupt and has been removed
     */
    public synchronized boolean resetIfCorrupt() {
        try {
            SQLiteDatabase db = helper.getReadableDatabase();
            Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            c.close();
            return false;
        } catch (SQLiteException e) {
            Log.w(TAG, "Removing corrupt license database: " + e.getMessage(), e);
            helper.close();
            context.deleteDatabase(DATABASE_NAME);
            helper = new OpenHelper(context);
            return true;
        }
    }
}
