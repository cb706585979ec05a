/*
 * Shows the recognizer's candidate characters as a list and turns a tap or a long press into an
 * action on one of them. In onActivityCreated it reads the candidates, the database flag and the
 * calling mode from the host activity's intent extras. Details load asynchronously: loadDetails
 * stores the position in currentIndex and restarts loader 0 with the kanji. DetailsLoader then
 * queries the kanji database and records a history entry in the background. Finally,
 * onLoadFinished checks the row at currentIndex and passes the character to the host through
 * KanjiCandidateSelectedListener. A long press opens a contextual action bar to show details,
 * copy, append or serialize the handwritten input.
 */
package org.solvonex.kanjirecognizer.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.resources.LayoutIds;
import org.solvonex.recognizer.R;
import app.resources.ViewIds;

import org.solvonex.recognizer.CandidateAdapter;
import org.solvonex.recognizer.HandwrittenCharacter;
import org.solvonex.recognizer.HkrCandidatesFragment;
import org.solvonex.recognizer.CandidatesExtras;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;
import org.solvonex.recognizer.uitl.AsyncLoader;
import org.solvonex.recognizer.uitl.LoaderResult;

public class KanjiCandidatesFragment extends HkrCandidatesFragment
        implements LoaderManager.LoaderCallbacks<LoaderResult<KanjiCharacter>>,
        AdapterView.OnItemLongClickListener {

    private static final String TAG = KanjiCandidatesFragment.class.getSimpleName();
    private KanjiCandidateSelectedListener listener;
    /**
     * Read from the intent extras. Together with a non-null database it gates every details
     * lookup; without it, a tap copies the kanji instead.
     */
    private boolean databaseAvailable;
    /**
     * Stays null when the database flag is off or when opening the database throws
     * SQLiteException.
     */
    private KanjiDatabase database;
    /**
     * Position of the candidate whose details were last requested. It survives recreation under
     * the "index" key, and onLoadFinished uses it to pick the row to check.
     */
    private int currentIndex = 0;
    /**
     * Non-null while a contextual action bar is showing. A second long press is ignored until
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private boolean calledFromSimeji = false;

    @SuppressLint("NewApi")
    class ContextActionCallback implements ActionMode.Callback {
    	
    	private int position;
    	
    	ContextActionCallback(int position) {
    		this.position = position;
    	}

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            final String kanji = candidates[position];
            if (item.getItemId() == ViewIds.menu_context_candidates_details) {
                // When the database is unavailable, the details item does nothing and leaves the
                // bar open, but it still reports the click as handled.
                if (databaseAvailable && database != null) {
                    loadDetails(kanji, position);
                    mode.finish();
                }
				return true;
            } else if (item.getItemId() == ViewIds.menu_context_candidates_copy) {
                copyToClipboard(kanji);
                mode.finish();
				return true;
            } else if (item.getItemId() == ViewIds.menu_context_candidates_append) {
                appendToClipboard(kanji);
                mode.finish();
				return true;
            }
            else if (item.getItemId() == ViewIds.menu_context_candidates_serialize) {
            	// Unlike the other items, serializing leaves the action bar open.
            	serializeCharacter(kanji);
            	return true;
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(LayoutIds.candidates_context, menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Unchecks the long-pressed row and clears actionMode, so a later long press can start
            // a new bar.
            getListView().setItemChecked(position, false);
            actionMode = null;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    	
    }

    /**
     * Labels the handwritten strokes passed in the intent extras with the chosen candidate's first
     * char. It then writes them as XML to a file in the storage directory, named by getCharCode()
     * plus ".xml". An IOException is rethrown unchecked.
     */
    private void serializeCharacter(String kanji) {
    	HandwrittenCharacter hc = (HandwrittenCharacter) 
    		getActivity().getIntent().getExtras().getSerializable(
    				"org.solvonex.recognizer.hkrCharacter");
    	hc.setCharacter(kanji.charAt(0));
    	try {
            File storageDir = KanjiRecognizerPreferences.getStorageDirectory(
                    getActivity());
    		File out = new File(storageDir, hc.getCharCode() + ".xml");
			hc.writeXml(new FileOutputStream(out));
			Toast.makeText(getActivity(), "Serialized character to " +
					out.getAbsolutePath(), Toast.LENGTH_SHORT)
					.show();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Restarts the details load for currentIndex. It does nothing when the list is empty or the
	 * restored index is past its end, for example index 3 with two candidates.
	 */
	public void loadCurrentKanji() {
    	Log.d(TAG, "loadCurrentKanji");
	    if (candidates != null && currentIndex < candidates.length) {
	    	loadDetails(candidates[currentIndex], currentIndex);
	    }
	}

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	Log.d(TAG, "onActivityCreated " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        getListView().setOnItemLongClickListener(this);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final Bundle extras = getActivity().getIntent().getExtras();
        databaseAvailable = extras.getBoolean("org.solvonex.recognizer.isDbAvailable");
        candidates =
                extras.getStringArray(CandidatesExtras.EXTRA_CANDIDATES);
        // A missing extra becomes an empty array, so the later length checks and the title see
        // zero candidates.
        if (candidates == null) {
            candidates = new String[0];
        }
        CandidateAdapter candidatesAdapter = new CandidateAdapter(getActivity(),
        		R.layout.text_list_item, ViewIds.item_text, candidates);
        setListAdapter(candidatesAdapter);
        calledFromSimeji = extras.getBoolean("org.solvonex.recognizer.calledFromSimeji", false);
        getListView().setTextFilterEnabled(true);
        String fmt = getResources().getString(R.string.candidates);
        // The title shows the candidate count through the candidates format string.
        getActivity().setTitle(String.format(fmt, candidates.length));
        clipboard =
            (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        if (databaseAvailable) {
            // If opening the database throws SQLiteException, database stays null, so taps fall
            // back to copying and the details menu item does nothing.
            try {
                database = KanjiDatabase.getInstance(getActivity());
                int version = database.getVersion();
                Log.d(TAG, "found kanji DB version " + version);
            } catch (SQLiteException sqlex) {
                database = null;
                Log.e(TAG, "could not open kanji DB.", sqlex);
                Toast.makeText(getActivity(), 
                        R.string.kanji_db_not_available, Toast.LENGTH_LONG).show();
            }
        }
        // The restored index is checked against the list length only later, in loadCurrentKanji.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("index", 0);
        }
        // initLoader passes no arguments. A fresh loader therefore has a null query and yields
        // null, which onLoadFinished ignores; an existing loader is reattached instead.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; any other activity fails here with a
            // clearer message.
            listener = (KanjiCandidateSelectedListener) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString() +
                    " must implement KanjiCandidateSelectedListener");
        }
    }

    @Override
    public Loader<LoaderResult<KanjiCharacter>> onCreateLoader(int id, Bundle args) {
        // args are null when the loader comes from initLoader, which gives a null query.
        String kanji = args != null ? args.getString("kanji") : null;
        return new DetailsLoader(getActivity(), kanji);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Loader 0 is torn down along with the view; onActivityCreated sets it up again.
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Only one action bar can be open at a time. Returning false leaves the long press
        // unhandled.
        if (actionMode != null) {
        	return false;
        }
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ContextActionCallback(position));
        
        // Checks the pressed row to show which item the bar acts on; onDestroyActionMode unchecks
        // it.
        getListView().setItemChecked(position, true);
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        final String kanji = candidates[position];
        // When the calledFromSimeji extra was set, the tapped kanji goes back to the caller under
        // "replace_key" and the screen closes without showing details.
        if (calledFromSimeji) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("replace_key", kanji);
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
        } else {
            getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // The previous row is unchecked right away. onLoadFinished checks the new row only
            // after the load yields a character.
            getListView().setItemChecked(currentIndex, false);
            if (databaseAvailable && database != null) {
                loadDetails(candidates[position], position);
            } else {
                // Without the database, a tap copies the kanji.
                copyToClipboard(kanji);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("index", currentIndex);
    }

    private void appendToClipboard(String text) {
        // the clipboard may be empty
        CharSequence current = clipboard.getText();
        // An empty clipboard counts as "". For example, existing text 日 plus 本 gives 日本.
        String newText = (current == null ? "" : current.toString()) + text;
        clipboard.setText(newText);
        final String fmt = getResources().getString(R.string.appended_to_clipboard);
        Toast.makeText(getActivity(), String.format(fmt, text), Toast.LENGTH_SHORT).show();
    }

    private void copyToClipboard(final String text) {
        clipboard.setText(text);
        final String fmt = getResources().getString(R.string.copied_to_clipboard);
        Toast.makeText(getActivity(), String.format(fmt, text), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<KanjiCharacter>> loader,
                               LoaderResult<KanjiCharacter> data) {
    	Log.d(TAG, "onLoadFinished");
        final Activity activity = getActivity();
        // The spinner is hidden before the result is examined, so it also stops on errors and on
        // empty results.
        activity.setProgressBarIndeterminateVisibility(false);
        if (data.hasError()) {
            final String msg = data.getError().getMessage();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        final KanjiCharacter kc = data.getResult();
        // A null character means there was no query or no database match, so the list selection
        // and the host are left untouched.
        if (kc == null) {
        	return;
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(currentIndex, true);
        // Destroying the loader after delivery keeps the same result from being delivered again
        // when the loader is reattached, for example after a configuration change.
        LoaderManager.getInstance(this).destroyLoader(0);
        listener.onKanjiCandidateSelected(kc, currentIndex);
    }

    private void loadDetails(String kanji, int position) {
    	Log.d(TAG, "loadDetails");
        // currentIndex is set before the load, so onLoadFinished and onSaveInstanceState refer to
        // this position.
        currentIndex = position;
        Bundle data = new Bundle();
        data.putString("kanji", kanji);
        final Activity activity = getActivity();
        activity.setProgressBarIndeterminateVisibility(true);
        // restartLoader drops any pending load, so only the latest request reaches onLoadFinished.
        LoaderManager.getInstance(this).restartLoader(0, data, this);
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<KanjiCharacter>> loader) {
    }

    interface KanjiCandidateSelectedListener {
        void onKanjiCandidateSelected(KanjiCharacter kc, int position);
    }

    /**
     * Background loader for one character. It gets the kanji and history databases from the given
     * context.
     */
    static class DetailsLoader extends AsyncLoader<KanjiCharacter> {

        private KanjiDatabase database;
        private HistoryDatabase historyStore;
        private String query;
        public DetailsLoader(Context context, String kanjiQuery) {
            super(context);
            query = kanjiQuery;
            database = KanjiDatabase.getInstance(context);
            historyStore = HistoryDatabase.getInstance(context);
        }

        @Override
        protected KanjiCharacter loadData() {
            if (query == null) {
                return null;
            }
            // A found character is also added to the search history. If it is a favorite, its
            // favorite id is attached, which the host then treats as the favorite marker. A miss
            // returns null and writes nothing.
            KanjiCharacter result = database.getCharacter(query);
            if (result != null) {
                final HistoryEntry he =
                        new HistoryEntry(result.getLiteral(),
                                result.getReadingSummary(),
                                result.getMeaningsText());
                historyStore.addEntry(he);
                Long id = historyStore.findFavoriteId(query);
                if (id != null) {
                    result.setLiteralId(id);
                }
            }
            return result;
        }

        @Override
        protected boolean isActive(LoaderResult<KanjiCharacter> result) {
            return false;
        }

        @Override
        protected void releaseResult(LoaderResult<KanjiCharacter> result) {
        }
    }
}
