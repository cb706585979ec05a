/*
 * Hosts the recognizer's list of candidate characters and sends a chosen candidate's details
 * either to a side pane on the same screen or to a separate detail activity. onCreate checks once
 * whether the details view exists and is visible, which fixes the mode, and it caches the list
 * fragment. The fragment calls onKanjiCandidateSelected after it has loaded a character, and
 * showKanjiDetails then branches on the mode. In two-pane mode, onStart asks the list fragment to
 * load the current candidate, so the pane fills without a tap.
 */
package org.solvonex.kanjirecognizer.detail;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import org.solvonex.recognizer.R;
import app.resources.ViewIds;

import org.solvonex.recognizer.CharacterDetails;
import org.solvonex.recognizer.HkrCandidates;

public class KanjiCandidates extends HkrCandidates
 implements KanjiCandidatesFragment.KanjiCandidateSelectedListener {

    private static final String TAG = KanjiCandidates.class.getSimpleName();
    private KanjiCandidatesFragment candidatesFragment;

    /**
     * True when the layout has a visible details view. It is set in onCreate and read by
     * showKanjiDetails, onResume and onStart to choose between the in-place pane and a separate
     * screen.
     */
    private boolean hasDetailsPane;

    private void showKanjiDetails(KanjiCharacter kc, int position) {
        Log.d(TAG, "showKanjiDetails");
        if (hasDetailsPane) {
            FragmentManager fm = getSupportFragmentManager();
            KanjiEntryFragment kef =
                    (KanjiEntryFragment) fm.findFragmentById(ViewIds.details);
            // The fragment is replaced only when the pane is empty or shows a different literal.
            // Selecting the same character again, for example when onStart reloads it, does not
            // rerun the fade transition.
            if (kef == null || !kef.getKanjiEntry().getLiteral().equals(
                    kc.getLiteral())) {
                kef = KanjiEntryFragment.newInstance(position, kc);
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(ViewIds.details, kef);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // This call comes from the end of an asynchronous load, which can finish after the
                // activity has saved its state. This commit variant does not throw in that case.
                ft.commitAllowingStateLoss();
            }
        } else {
            // The highlight is dropped before the detail screen opens, so the list shows no
            // checked row behind it.
            candidatesFragment.getListView().clearChoices();
            Bundle arguments = new Bundle();
            arguments.putSerializable("org.solvonex.recognizer.characterEntry", kc);
    		arguments.putInt("org.solvonex.recognizer.detailsParent",
    				CharacterDetails.DetailsParent.CANDIDATES.ordinal());
            // The loader sets a literal id only when the character is found among favorites, so a
            // non-null id marks the entry as a favorite for the detail screen.
            if (kc.getLiteralId() != null) {
                arguments.putBoolean("org.solvonex.recognizer.isFavorite", true);
            }
            Intent intent = new Intent(this, KanjiEntryDetail.class);
            intent.putExtras(arguments);
            startActivity(intent);
        }
    }

    @Override
    public void onKanjiCandidateSelected(KanjiCharacter kc, int position) {
        Log.d(TAG, "onKanjiCandidateSelected");
        showKanjiDetails(kc, position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.candidates);
    	
        // enable the icon to click on and go back one level.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);

        View detailsView = findViewById(ViewIds.details);
        hasDetailsPane = detailsView != null && detailsView.getVisibility() ==
                View.VISIBLE;

        FragmentManager fm = getSupportFragmentManager();
        candidatesFragment =
                (KanjiCandidatesFragment) fm.findFragmentById(ViewIds.candidates_list);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public void onResume() {
    	Log.d(TAG, "onResume");
        super.onResume();
        // Only the single-pane list clears its choices on return. In two-pane mode the checked row
        // shows which character the pane holds.
        if (!hasDetailsPane) {
            candidatesFragment.getListView().clearChoices();
        }
        recognizerSession.resume();
    }

    @Override
    public void onStart() {
    	Log.d(TAG, "onStart " + hasDetailsPane);
        super.onStart();
        if (hasDetailsPane) {
            FragmentManager fm = getSupportFragmentManager();
            KanjiCandidatesFragment cf =
                    (KanjiCandidatesFragment) fm.findFragmentById(ViewIds.candidates_list);
            // Fills the pane at start with the restored or first candidate. The result comes back
            // through onKanjiCandidateSelected.
            cf.loadCurrentKanji();
        }
    }

}
