/*
 * Looks up one character on a background thread. Each hit is recorded in the history database, and
 * the favorite id is attached when the character is a favorite. Back on the UI thread it hides the
 * progress indicator. It then shows a lookup-error toast if an exception was caught, a not-found
 * toast if nothing matched, or otherwise opens the detail activity with the entry. Its fields are
 * protected so subclasses can reuse activity, error and query in their own onPostExecute.
 */
package org.solvonex.kanjirecognizer.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import org.solvonex.recognizer.R;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;

public class KanjiLookupTask extends AsyncTask<String, Void, KanjiCharacter> {

    private final static String TAG = KanjiLookupTask.class.getSimpleName();
    protected FragmentActivity activity;
    protected KanjiDatabase kanjiDb;
    private HistoryDatabase historyDb;
    /**
     * Set only when the lookup throws. A null result with a null error therefore means "not
     * found".
     */
    protected Exception error;
    /**
     * Assigned in doInBackground, so showNotFound has the query only after the background step has
     * run.
     */
    protected String query;

    public KanjiLookupTask(FragmentActivity activity, KanjiDatabase kanjiDb, HistoryDatabase historyDb) {
        this.activity = activity;
        this.kanjiDb = kanjiDb;
        this.historyDb = historyDb;
    }

    @Override
    protected void onPreExecute() {
        activity.setProgressBarIndeterminateVisibility(true);
    }

    @Override
    protected KanjiCharacter doInBackground(String... args) {
        query = args[0];
        KanjiCharacter entry = null;
        try {
            entry = kanjiDb.getCharacter(query);
            if (entry != null) {
                HistoryEntry historyEntry =
                        new HistoryEntry(entry.getLiteral(),
                                entry.getReadingSummary(),
                                entry.getMeaningsText());
                historyDb.addEntry(historyEntry);
                // The favorite id is found by the original query, not by the returned literal.
                Long id = historyDb.findFavoriteId(query);
                if (id != null) {
                    entry.setLiteralId(id);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Error finding kanji", e);
            error = e;
            return null;
        }
        return entry;
    }

    protected void showNotFound() {
        String msgTxt = activity.getResources().getString(R.string.kanji_not_found);
        Toast.makeText(activity, String.format(msgTxt, query), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(KanjiCharacter result) {
        activity.setProgressBarIndeterminateVisibility(false);
        if (result == null) {
            if (error != null) {
                showLookupError();
            }
            else {
                showNotFound();
            }
            return;
        }

        Intent intent = new Intent(activity, KanjiEntryDetail.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("org.solvonex.recognizer.characterEntry", result);
        // The favorite flag is stored only when a favorite id was found. The detail fragment reads
        // this key and otherwise defaults to false.
        if (result.getLiteralId() != null) {
            bundle.putBoolean("org.solvonex.recognizer.isFavorite", true);
        }
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    protected void showLookupError() {
        String msgText = activity.getResources().getString(R.string.char_lookup_error);
        // Called only when error is set, because the message is formatted from error.getMessage().
        Toast.makeText(activity, String.format(msgText, error.getMessage()), Toast.LENGTH_SHORT).show();
    }

}
