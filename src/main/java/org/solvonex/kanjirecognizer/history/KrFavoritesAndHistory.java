/*
 * Shows either the favourites or the history from HistoryDatabase in a SimpleCursorAdapter. The
 * chosen tab is kept in showHistory and saved across recreation. Every change (tab switch, resume,
 * delete, clear, backup or restore) goes through refreshList, which queries a fresh cursor;
 * changeCursor closes the old one. Taps and context actions read the HistoryEntry at the list
 * position from the current cursor, and lookups go through a new KanjiLookupTask. Two headless
 * fragments, found by tag or created together, do the export and backup file work, and runBackup
 * calls them on a background thread.
 */
package org.solvonex.kanjirecognizer.history;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.KanjiLookupTask;
import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.history.HistoryBackupBase;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;

import java.io.IOException;

/**
 * Favourites and lookup history, one list at a time (picked with the two tabs). A tap opens the
 * kanji's details; the context menu looks up, copies, shares or deletes an entry. The options
 * menu exports the favourites (KanjiFavoritesExport), backs up and restores favourites and history
 * (KanjiFavoritesExport and KanjiSearchHistoryBackup), and clears the history.
 */
public class KrFavoritesAndHistory extends ActionBarActivity
        implements RadioGroup.OnCheckedChangeListener, AdapterView.OnItemClickListener {

    private static final String TAG = KrFavoritesAndHistory.class.getSimpleName();
    /**
     * The tags let the headless fragments be found again after the activity is recreated.
     */
    private static final String TAG_EXPORT = "favorites_export";
    private static final String TAG_BACKUP = "history_backup";
    /**
     * Bundle key under which the selected tab survives recreation.
     */
    private static final String STATE_SHOW_HISTORY = "org.solvonex.recognizer.showHistory";

    private HistoryDatabase historyDb;
    private KanjiFavoritesExport favoritesExport;
    private KanjiSearchHistoryBackup historyBackup;
    private SimpleCursorAdapter adapter;
    private boolean showHistory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kr_favorites_history);
        setTitle(R.string.history_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        historyDb = HistoryDatabase.getInstance(this);

        FragmentManager fm = getSupportFragmentManager();
        favoritesExport = (KanjiFavoritesExport) fm.findFragmentByTag(TAG_EXPORT);
        historyBackup = (KanjiSearchHistoryBackup) fm.findFragmentByTag(TAG_BACKUP);
        // On a first start both fragments are created and added in one transaction. commitNow
        // attaches them synchronously, so the options menu can use them right away.
        if (favoritesExport == null || historyBackup == null) {
            favoritesExport = new KanjiFavoritesExport();
            historyBackup = new KanjiSearchHistoryBackup();
            fm.beginTransaction().add(favoritesExport, TAG_EXPORT)
                    .add(historyBackup, TAG_BACKUP).commitNow();
        }

        // Starts without a cursor; refreshList in onResume supplies one. SimpleCursorAdapter needs
        // an "_id" column in that cursor, and the three columns fill the three text views of each
        // row.
        adapter = new SimpleCursorAdapter(this, R.layout.kr_history_item, null,
                new String[]{"character", "reading", "meaning"},
                new int[]{R.id.character_text, R.id.reading_text, R.id.meaning_text}, 0);
        ListView listView = findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(android.R.id.empty));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // A fresh start shows the favourites; a recreated activity returns to the saved tab.
        showHistory = savedInstanceState != null
                && savedInstanceState.getBoolean(STATE_SHOW_HISTORY, false);
        RadioGroup tabs = findViewById(R.id.tablayout);
        // The tab is checked before the listener is set, so this initial selection does not
        // trigger refreshList; onResume loads the list.
        tabs.check(showHistory ? R.id.history_tab : R.id.favorites_tab);
        tabs.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Lookups made from here add history rows and may star kanji, so reload on return.
        refreshList();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_HISTORY, showHistory);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the current cursor before the activity goes away.
        adapter.changeCursor(null);
        super.onDestroy();
    }

    void refreshList() {
        // Each call runs a new query, so edits made anywhere show up after the next refresh.
        Cursor cursor = showHistory ? historyDb.getHistory() : historyDb.getFavorites();
        adapter.changeCursor(cursor);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        showHistory = checkedId == R.id.history_tab;
        refreshList();
    }

    private HistoryEntry entryAt(int position) {
        // getItem returns the adapter's cursor moved to this position, and readEntry reads that
        // row.
        Cursor cursor = (Cursor) adapter.getItem(position);
        return HistoryDatabase.readEntry(cursor);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        lookup(entryAt(position).getCharCode());
    }

    private void lookup(String literal) {
        // Each lookup needs a new task, because an AsyncTask instance can run only once.
        new KanjiLookupTask(this, KanjiDatabase.getInstance(this),
                HistoryDatabase.getInstance(this)).execute(literal);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_favorites, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // which is the index of the chosen item in favorites_export_dialog_items and is passed
        // unchanged to export.
        if (id == R.id.menu_export) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.history_export_title)
                    .setItems(R.array.favorites_export_dialog_items,
                            (dialog, which) -> favoritesExport.export(which))
                    .show();
        } else if (id == R.id.menu_backup) {
            runBackup(false);
        } else if (id == R.id.menu_import) {
            runBackup(true);
        } else if (id == R.id.menu_delete) {
            // Runs on the UI thread, then reloads, so an open history tab turns empty at once.
            historyDb.clearHistory();
            refreshList();
            Toast.makeText(this, R.string.history_cleared, Toast.LENGTH_SHORT).show();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Backs up (or restores) favourites and history to (from) their backup CSV files, off the UI
     * thread, then reloads the list.
     */
    private void runBackup(final boolean restore) {
        // This order fixes counts[0] as the favourites and counts[1] as the history in the result
        // message.
        final HistoryBackupBase[] parts = {favoritesExport, historyBackup};
        new AsyncTask<Void, Void, int[]>() {
            // Written on the worker thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground returns.
            IOException error;

            @Override
            protected int[] doInBackground(Void... params) {
                int[] counts = new int[parts.length];
                try {
                    for (int i = 0; i < parts.length; i++) {
                        // An exception in the first part skips the second, so a failed favourites
                        // backup leaves the history untouched.
                        counts[i] = restore ? parts[i].restore() : parts[i].backup();
                    }
                    return counts;
                } catch (IOException e) {
                    Log.e(TAG, "backup/restore failed", e);
                    error = e;
                    // A null result tells onPostExecute to show the stored error.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(int[] counts) {
                // When the activity is finishing, neither the toast nor the reload happens.
                if (isFinishing()) {
                    return;
                }
                String msg;
                if (counts == null) {
                    msg = getString(R.string.history_backup_error, error.getMessage());
                } else if (restore && counts[0] < 0 && counts[1] < 0) {
                    msg = getString(R.string.history_no_backup);
                } else {
                    msg = getString(restore ? R.string.history_restored : R.string.history_backed_up,
                            Math.max(counts[0], 0), Math.max(counts[1], 0));
                }
                Toast.makeText(KrFavoritesAndHistory.this, msg, Toast.LENGTH_SHORT).show();
                refreshList();
            }
        }.execute();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.history_favorites_context, menu);
        // For a ListView registered for context menus, menuInfo is an AdapterContextMenuInfo
        // holding the long-pressed position.
        int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle(entryAt(position).getCharCode());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // null when the selected item does not come from the list's context menu.
        if (info == null) {
            return super.onContextItemSelected(item);
        }
        HistoryEntry entry = entryAt(info.position);
        int id = item.getItemId();
        if (id == R.id.menu_context_history_lookup) {
            lookup(entry.getCharCode());
        } else if (id == R.id.menu_context_history_copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // The kanji literal serves as both the clip label and the copied text.
            clipboard.setPrimaryClip(ClipData.newPlainText(entry.getCharCode(), entry.getCharCode()));
            Toast.makeText(this, String.format(getString(R.string.copied_to_clipboard),
                    entry.getCharCode()), Toast.LENGTH_SHORT).show();
        } else if (id == R.id.menu_context_history_delete) {
            // Deletes from whichever list is showing, using the row's id.
            if (showHistory) {
                historyDb.deleteHistory(entry.getId());
            } else {
                historyDb.removeFavorite(entry.getId());
            }
            refreshList();
        } else if (id == R.id.menu_context_history_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_SUBJECT, entry.getCharCode());
            share.putExtra(Intent.EXTRA_TEXT, entry.getCharCode() + "\n" + entry.getReading()
                    + "\n" + entry.getMeaning());
            // createChooser shows the app picker each time, titled with history_share_title.
            startActivity(Intent.createChooser(share, getString(R.string.history_share_title)));
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }
}
