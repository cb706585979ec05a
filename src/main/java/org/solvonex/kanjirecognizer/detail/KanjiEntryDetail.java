package org.solvonex.kanjirecognizer.detail;

import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;

import app.resources.ViewIds;
import org.solvonex.recognizer.ActionBarActivity;

/**
 * Details screen for one kanji: hosts a KanjiEntryFragment whose arguments are this activity's
 * extras ("org.solvonex.recognizer.characterEntry", ".isFavorite", ".detailsParent" as the
 * ordinal of CharacterDetails.DetailsParent, ".detailsFromDecomposition").
 */
public class KanjiEntryDetail extends ActionBarActivity {

    private static final String TAG = KanjiEntryDetail.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment inflates its view only into a real container.
        FrameLayout container = new FrameLayout(this);
        container.setId(ViewIds.character_details);
        setContentView(container);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            Log.d(TAG, "showing details, extras: " + extras);
            KanjiEntryFragment fragment = new KanjiEntryFragment();
            fragment.setArguments(extras == null ? new Bundle() : new Bundle(extras));
            getSupportFragmentManager().beginTransaction()
                    .add(ViewIds.character_details, fragment)
                    .commit();
        }
    }
}
