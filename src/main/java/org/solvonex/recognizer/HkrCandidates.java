package org.solvonex.recognizer;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the candidates screen. It keeps the recognition session it was started with.
 */
public abstract class HkrCandidates extends AppCompatActivity {

    protected RecognizerSession recognizerSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recognizerSession = new RecognizerSession(this);
    }

    /** The candidates of one recognition (or search), as handed to the candidates screen. */
    public static class RecognizerSession {
        private final Activity activity;
        private final int candidateCount;

        public RecognizerSession(Activity activity) {
            this.activity = activity;
            String[] candidates = activity.getIntent().getStringArrayExtra(CandidatesExtras.EXTRA_CANDIDATES);
            candidateCount = candidates == null ? 0 : candidates.length;
        }

        /** Called when the screen comes back: shows the "N candidates" title again (a details pane replaces it). */
        public void resume() {
            activity.setTitle(activity.getString(R.string.candidates, candidateCount));
        }
    }
}
