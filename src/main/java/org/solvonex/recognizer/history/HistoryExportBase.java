package org.solvonex.recognizer.history;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import org.solvonex.recognizer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Headless fragment exporting the favourites: as CSV (written by the subclass in
 * {@link #exportFavorites()}) or as an Anki package. Its backup and restore work on the
 * favourites table.
 */
public abstract class HistoryExportBase extends HistoryBackupBase {

    private static final String TAG = HistoryExportBase.class.getSimpleName();

    /** Position of CSV in R.array.favorites_export_dialog_items; the other one is the Anki package. */
    public static final int EXPORT_CSV = 0;

    protected abstract boolean isExportEnabled();

    /** File name (no directory) of the Anki package. */
    protected abstract String buildApkgFileName();

    /** Writes the favourites as CSV, reporting the result itself. */
    protected abstract void exportFavorites();

    @Override
    protected String getTable() {
        return HistoryDatabase.TABLE_FAVORITES;
    }

    /** The favourites, newest first; the caller closes the cursor. */
    protected Cursor queryFavorites() {
        return getHistoryDatabase().getFavorites();
    }

    /** Runs the export picked in the export dialog. */
    public void export(int item) {
        if (!isExportEnabled()) {
            Toast.makeText(getActivity(), R.string.history_export_disabled, Toast.LENGTH_SHORT).show();
            return;
        }
        if (item == EXPORT_CSV) {
            exportFavorites();
        } else {
            exportAnkiPackage();
        }
    }

    /**
     * Called after an export wrote its file (type 1 CSV, 2 Anki package): logs it and lets the
     * media scanner index the file, so it shows up when the device is browsed over USB.
     */
    protected void notifyExportComplete(int type, String message, String path) {
        Log.i(TAG, "export " + type + " complete: " + message);
        Context context = getActivity();
        if (context != null) {
            MediaScannerConnection.scanFile(context.getApplicationContext(),
                    new String[]{path}, null, null);
        }
    }

    private void exportAnkiPackage() {
        final Context appContext = getActivity().getApplicationContext();
        final String deckName = getString(R.string.history_anki_deck_name);
        new AsyncTask<Void, Void, Integer>() {
            Exception exportError;
            String exportedPath;

            @Override
            protected Integer doInBackground(Void... params) {
                try {
                    File out = new File(getExportDirectory(), buildApkgFileName());
                    deleteExisting(out);
                    exportedPath = out.getAbsolutePath();
                    List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
                    Cursor cursor = queryFavorites();
                    try {
                        while (cursor.moveToNext()) {
                            entries.add(HistoryDatabase.readEntry(cursor));
                        }
                    } finally {
                        cursor.close();
                    }
                    return new AnkiPackageWriter().write(out, appContext.getCacheDir(), deckName,
                            entries, getExtraFields());
                } catch (Exception e) {
                    Log.e(TAG, "error exporting Anki package", e);
                    exportError = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Integer count) {
                if (getActivity() == null || isDetached()) {
                    return;
                }
                String msg;
                if (count != null) {
                    msg = getString(R.string.favorites_exported, exportedPath, count);
                    notifyExportComplete(2, msg, exportedPath);
                } else {
                    msg = String.format(getString(R.string.export_error),
                            exportError.getMessage() == null ? "Error" : exportError.getMessage());
                }
                Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
