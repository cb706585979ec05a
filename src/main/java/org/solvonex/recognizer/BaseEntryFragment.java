/*
 * Gives the entry detail fragments a shared options menu and favourite star. Subclasses supply the
 * share text, the clipboard copy, the flashcard intent and the conversion to a history entry, and
 * they must set historyDb before the star can be toggled. The share item uses the AppCompat
 * ShareActionProvider when the inflated item carries one and otherwise falls back to a chooser.
 * The star handler builds the history entry once, then adds or removes its favourite row.
 */
package org.solvonex.recognizer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.ShareActionProvider;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;

/**
 * Base of the detail screens for one dictionary entry: the entry_detail options menu (share,
 * flashcard, copy) and the favourite star, which marks or unmarks the entry as a favourite in
 * the history database.
 */
public abstract class BaseEntryFragment extends Fragment implements CompoundButton.OnCheckedChangeListener {

    private static final String TAG = BaseEntryFragment.class.getSimpleName();

    /**
     * Set on each menu creation; null when the inflated share item has no AppCompat provider.
     */
    protected ShareActionProvider shareActionProvider;
    /**
     * Tracks the star's state as last set by onCheckedChanged.
     */
    protected boolean isFavorite;
    protected HistoryEntry historyEntry;
    /**
     * Only read here, so a subclass must assign it before the first star toggle.
     */
    protected HistoryDatabase historyDb;

    /** Text shared and used as the subject of the share intent. */
    protected abstract String getTitleText();

    protected abstract void copyKanjiToClipboard();

    protected abstract Intent createFlashcardIntent();

    public abstract HistoryEntry toHistoryEntry();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    protected Intent createShareIntent() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getTitleText());
        return intent;
    }

    /**
     * One row of the meanings list: the meaning as a text line.
     */
    protected LinearLayout createTranslationRow(Context context, String meaning) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(context);
        text.setText(meaning);
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                context.getResources().getDimension(R.dimen.details_reading_size));
        row.addView(text, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entry_detail, menu);
        MenuItem shareItem = menu.findItem(R.id.menu_entry_detail_share);
        // Menus that are not AppCompat's carry no action provider; share then uses a chooser.
        ActionProvider provider = MenuItemCompat.getActionProvider(shareItem);
        // Any other provider type, or none, leaves shareActionProvider null so the item falls back
        // to the chooser branch.
        if (provider instanceof ShareActionProvider) {
            shareActionProvider = (ShareActionProvider) provider;
            shareActionProvider.setShareIntent(createShareIntent());
        } else {
            shareActionProvider = null;
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_entry_detail_share) {
            if (shareActionProvider != null) {
                // With a provider, the provider handles the sending itself; the intent is rebuilt
                // here so getTitleText's current value is shared.
                shareActionProvider.setShareIntent(createShareIntent());
            } else {
                // The chooser takes the menu item's title as its own title.
                startActivity(Intent.createChooser(createShareIntent(), item.getTitle()));
            }
            return true;
        } else if (id == R.id.menu_entry_detail_create_flashcard) {
            try {
                // Thrown when no installed app handles the flashcard intent; the toast replaces a
                // crash.
                startActivity(createFlashcardIntent());
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, "no flashcard app", e);
                Toast.makeText(getActivity(), R.string.details_no_flashcard_app, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (id == R.id.menu_entry_detail_copy) {
            copyKanjiToClipboard();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The star: checked adds the entry to the favourites and keeps the new id in historyEntry,
     * unchecked removes the entry's favourite row.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (historyEntry == null) {
            // Built only on the first toggle and then reused, so the id stored when checking stays
            // with the same object for a later uncheck.
            historyEntry = toHistoryEntry();
        }
        if (isChecked) {
            // addFavorite's return value becomes the entry's id, so the entry now matches its
            // stored favourite row.
            long id = historyDb.addFavorite(historyEntry);
            historyEntry.setId(id);
            isFavorite = true;
        } else {
            // The favourite is looked up by character code rather than by the stored id, so
            // unchecking works even for an entry whose id was never set; null means no row, and
            // nothing is deleted.
            Long id = historyDb.findFavoriteId(historyEntry.getCharCode());
            if (id != null) {
                historyDb.removeFavorite(id);
            }
            // The id is cleared so a later check adds a fresh row.
            historyEntry.setId(null);
            isFavorite = false;
        }
        Log.d(TAG, "favorite " + historyEntry.getCharCode() + ": " + isFavorite);
    }
}
