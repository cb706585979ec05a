package org.solvonex.recognizer.history;

import android.database.Cursor;
import android.util.Log;

import androidx.fragment.app.Fragment;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import org.solvonex.recognizer.RecognizerApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Headless fragment that backs up one history table to a CSV file and restores it from there.
 * The CSV holds a header row, then character, reading, meaning and time for each row.
 */
public abstract class HistoryBackupBase extends Fragment {

    private static final String TAG = HistoryBackupBase.class.getSimpleName();
    private static final String[] BACKUP_COLUMNS = {"character", "reading", "meaning", "time"};

    /** Absolute path of the fixed-name backup file. */
    protected abstract String getBackupFilePath();

    /** Extra column names after the standard ones (written empty); null for none. */
    protected abstract String[] getExtraFields();

    protected abstract File getExportDirectory();

    /** The table this fragment backs up: the search history unless overridden. */
    protected String getTable() {
        return HistoryDatabase.TABLE_HISTORY;
    }

    protected HistoryDatabase getHistoryDatabase() {
        return HistoryDatabase.getInstance(RecognizerApplication.getInstance());
    }

    protected void ensureDirectory(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "could not create directory " + dir);
        }
    }

    protected void deleteExisting(File file) {
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "could not delete " + file);
        }
    }

    /** Writes the table to the backup file, replacing it; returns the number of rows. */
    public int backup() throws IOException {
        File out = new File(getBackupFilePath());
        ensureDirectory(out.getParentFile());
        String[] extra = getExtraFields() == null ? new String[0] : getExtraFields();
        List<String> header = new ArrayList<String>(Arrays.asList(BACKUP_COLUMNS));
        header.addAll(Arrays.asList(extra));
        int count = 0;
        Cursor cursor = getHistoryDatabase().query(getTable());
        CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(out), "UTF-8"));
        try {
            writer.writeNext(header.toArray(new String[header.size()]));
            while (cursor.moveToNext()) {
                HistoryEntry entry = HistoryDatabase.readEntry(cursor);
                String[] row = new String[header.size()];
                Arrays.fill(row, "");
                row[0] = entry.getCharCode();
                row[1] = entry.getReading();
                row[2] = entry.getMeaning();
                row[3] = Long.toString(entry.getTime());
                writer.writeNext(row);
                count++;
            }
        } finally {
            writer.close();
            cursor.close();
        }
        Log.d(TAG, "backed up " + count + " rows of " + getTable() + " to " + out);
        return count;
    }

    /**
     * Replaces the table with the rows of the backup file; returns their number, or -1 when
     * there is no backup file.
     */
    public int restore() throws IOException {
        File in = new File(getBackupFilePath());
        if (!in.exists()) {
            return -1;
        }
        List<HistoryEntry> entries = new ArrayList<HistoryEntry>();
        CSVReader reader = new CSVReader(new InputStreamReader(new FileInputStream(in), "UTF-8"));
        try {
            String[] row;
            while ((row = reader.readNext()) != null) {
                if (row.length < BACKUP_COLUMNS.length || BACKUP_COLUMNS[0].equals(row[0])
                        || row[0].length() == 0) {
                    continue;
                }
                HistoryEntry entry = new HistoryEntry(row[0], row[1], row[2]);
                try {
                    entry.setTime(Long.parseLong(row[3]));
                } catch (NumberFormatException e) {
                    Log.w(TAG, "bad time in backup row: " + row[3]);
                }
                entries.add(entry);
            }
        } finally {
            reader.close();
        }
        // Rows were written newest first; insert oldest first so row ids keep their order.
        Collections.reverse(entries);
        getHistoryDatabase().replaceAll(getTable(), entries);
        Log.d(TAG, "restored " + entries.size() + " rows of " + getTable() + " from " + in);
        return entries.size();
    }
}
