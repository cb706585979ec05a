/*
 * Exports the user's favorites as a timestamped CSV file in an export folder under the app's
 * storage directory. It also supplies the file paths and names that HistoryExportBase asks for.
 * exportFavorites runs writeCsv on an AsyncTask, which looks up each favorite in the kanji
 * database and writes a header row plus one row per character found. The resulting count is
 * reported in a toast and through notifyExportComplete. Errors in the background step are caught,
 * kept in a field and shown as an export-error toast.
 */
package org.solvonex.kanjirecognizer.history;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import org.solvonex.recognizer.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import org.solvonex.kanjirecognizer.detail.KanjiCharacter;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;
import org.solvonex.recognizer.history.HistoryExportBase;

public class KanjiFavoritesExport extends HistoryExportBase {

    private static final String TAG = KanjiFavoritesExport.class.getSimpleName();

    @Override
    protected String getBackupFilePath() {
        final File destDir = getExportDirectory();
        File out = new File(destDir, "kr-favorites-bkp.csv");
        return out.getAbsolutePath();
    }

    @Override
    protected boolean isExportEnabled() {
        return true;
    }

    @Override
    protected String buildApkgFileName() {
        // Names follow the pattern kr-favorites-yyyyMMdd-kkmmss.apkg, where kk is Android
        // DateFormat's 1–24 hour field. Because the time has only second resolution, two exports
        // in the same second get the same name.
        final String date = DateFormat.format("yyyyMMdd-kkmmss",
                new Date()).toString();
        return String.format("%s-%s.%s", "kr-favorites",
                date,
                "apkg");

    }

    private String buildCsvFileName() {
        final String date = DateFormat.format("yyyyMMdd-kkmmss",
                new Date()).toString();
        return String.format("%s-%s.%s", "kr-favorites",
                date,
                "csv");
    }

    @Override
    protected String[] getExtraFields() {
        return null;
    }

    @Override
    protected File getExportDirectory() {
        final File localDir =
                KanjiRecognizerPreferences.getStorageDirectory(
                        RecognizerApplication.getInstance().getApplicationContext());
        // The export subfolder is resolved under the storage directory and handed to
        // ensureDirectory before it is returned.
        final File destDir = new File(localDir, "export");
        ensureDirectory(destDir);
        return destDir;
    }

    @Override
    protected void exportFavorites() {
        // Fields on the anonymous task carry the count, path and error from the background thread
        // to onPostExecute.
        new AsyncTask<Void, Void, Boolean>() {
            int exportedCount = 0;
            Exception exportError;
            String exportedPath;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    final File destDir = getExportDirectory();
                    final File out =
                            new File(destDir, buildCsvFileName());
                    // Any earlier file with the same name is removed first, because the writer
                    // below opens in append mode and would otherwise add to that file.
                    deleteExisting(out);
                    FileWriter outWriter = new FileWriter(out, true);
                    exportedPath = out.getAbsolutePath();
                    // Passing false makes writeCsv rethrow an I/O failure instead of showing a
                    // toast from the background thread, so the catch below records it.
                    exportedCount = writeCsv(out.getAbsolutePath(), outWriter, false);
                    return true;
                } catch (Exception e) {
                    Log.e(TAG, "error exporting favorites", e);
                    exportError = e;
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {
                final Activity activity = getActivity();
                activity.setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // The fragment may be gone by the time the task finishes; in that case no toast is
                // shown and the spinner is not touched.
                if (getActivity() == null || isDetached()) {
                    return;
                }
                if (success) {
                    String msg =
                            String.format(getResources().getString
                                    (R.string.favorites_exported),
                                    exportedPath,
                                    exportedCount);
                    Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
                    notifyExportComplete(1, msg, exportedPath);
                } else {
                    final String fmtMsg = getResources().getString(R.string.export_error);
                    final String excMessage = exportError == null ? "Error" : exportError.getMessage();
                    final String msg = String.format(fmtMsg, excMessage);
                    Toast.makeText(getActivity(), msg,
                            Toast.LENGTH_SHORT).show();
                }
                getActivity().setProgressBarIndeterminateVisibility(false);
            }
        }.execute();
    }

    /**
     * Returns the number of data rows written, excluding the header. Favorites with no kanji
     * database entry are skipped and not counted. After an IOException the result is 0, or, when
     * the caller shows the result, the error is thrown to it.
     */
    private int writeCsv(String path, Writer writer, boolean showToastIfDone) {
        Cursor cursor = null;
        int count = 0;
        CSVWriter csvWriter = null;
        try {
            cursor = queryFavorites();
            csvWriter = new CSVWriter(writer);
            csvWriter.writeNext(getResources().getStringArray(R.array.kanji_csv_headers));
            while (cursor.moveToNext()) {
                final HistoryEntry entry = HistoryDatabase.readEntry(cursor);
                final KanjiDatabase kd = KanjiDatabase.getInstance(getActivity());
                // Each favorite is looked up by its history entry's char code. Favorites with no
                // kanji database entry produce no row and are not counted.
                KanjiCharacter kc = kd.getCharacter(entry.getCharCode());
                if (kc != null) {
                    // Inside the meanings cell, multiple meanings are separated by a slash.
                    csvWriter.writeNext(KanjiCsvRow.toCsvRow(kc, "/"));
                    count++;
                }
            }
            csvWriter.flush();
            // The CSV writer keeps write errors to itself, so they are asked for here.
            if (csvWriter.checkError()) {
                throw new IOException("error writing " + path);
            }
            csvWriter.close();
            if (showToastIfDone) {
                final String msg =
                        getResources().getString(R.string.favorites_exported);
                Toast.makeText(getActivity(),
                        String.format(msg, path, count),
                        Toast.LENGTH_SHORT).show();
            }

        } catch (IOException e) {
            Log.d(TAG, "error exporting to CSV", e);
            if (showToastIfDone) {
                final String fmtMsg = getResources().getString(R.string.export_error);
                final String msg = String.format(fmtMsg, e.getMessage());
                Toast.makeText(getActivity(), msg,
                        Toast.LENGTH_SHORT).show();
            } else {
                // The caller reports the result, so the error goes to it.
                throw new RuntimeException(e.getMessage(), e);
            }
            // Reached only when the result is shown here, because the other branch has already
            // thrown.
            count = 0;
        } finally {
            if (csvWriter != null) {
                try {
                    csvWriter.close();
                } catch (IOException ioce) {
                    Log.w(TAG, "error closing CSV writer", ioce);
                }
            }
            // The cursor is closed on every path, including when a RuntimeException is thrown.
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

}
