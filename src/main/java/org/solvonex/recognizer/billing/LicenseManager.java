package org.solvonex.recognizer.billing;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import org.solvonex.recognizer.R;

/**
 * Answers whether the full version is licensed: a record of the sku in state PURCHASED in the
 * license database. Nothing else grants a license.
 */
public class LicenseManager {
    private static final String TAG = LicenseManager.class.getSimpleName();

    private final Context context;

    public LicenseManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getSku() {
        return context.getString(R.string.license_sku);
    }

    /**
     * @throws LicenseDbException when the license database cannot be read
     */
    public boolean isLicensed() throws LicenseDbException {
        try {
            LicenseRecord record = LicenseDatabase.getInstance(context).getRecord(getSku());
            return record != null && record.getState() == LicenseRecord.State.PURCHASED;
        } catch (SQLiteException | IllegalArgumentException e) {
            throw new LicenseDbException("Cannot read the license database: " + e.getMessage(), e);
        }
    }

    /**
     * Like isLicensed(), but a corrupt database is logged and counts as not licensed.
     */
    public boolean isLicensed(Context ctx) {
        try {
            return isLicensed();
        } catch (LicenseDbException e) {
            Log.e(TAG, "License DB corrupt: " + e.getMessage(), e);
            return false;
        }
    }
}
