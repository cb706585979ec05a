/*
 * Supplies the locations for the search-history backup: a fixed file named
 * kr-search-history-bkp.csv in the export folder under the app's storage directory, with no extra
 * fields. HistoryBackupBase uses these values.
 */
package org.solvonex.kanjirecognizer.history;

import java.io.File;

import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.history.HistoryBackupBase;

public class KanjiSearchHistoryBackup extends HistoryBackupBase {

    @Override
    protected String getBackupFilePath() {
        final File destDir = getExportDirectory();
        File out = new File(destDir, "kr-search-history-bkp.csv");
        return out.getAbsolutePath();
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
        // This is the same export folder that KanjiFavoritesExport uses, so both files sit side by
        // side.
        final File destDir = new File(localDir, "export");
        ensureDirectory(destDir);
        return destDir;
    }
}
