package org.solvonex.recognizer;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the candidates screen. It keeps the recognition session it was started with: the
 * handwritten character (extra "org.solvonex.recognizer.hkrCharacter", absent for search
 * results) and the candidates.
 */
public abstract class HkrCandidates extends AppCompatActivity {

    public static final String EXTRA_HKR_CHARACTER = "org.solvonex.recognizer.hkrCharacter";

    protected RecognizerSession recognizerSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recognizerSession = new RecognizerSession(this);
    }

    /** The character and candidates of one recognition, as handed to the candidates screen. */
    public static class RecognizerSession {
        private final Activity activity;
        private final HandwrittenCharacter character;
        private final String[] candidates;

        public RecognizerSession(Activity activity) {
            this.activity = activity;
            Bundle extras = activity.getIntent().getExtras();
            character = extras == null ? null : (HandwrittenCharacter) extras.getSerializable(EXTRA_HKR_CHARACTER);
            String[] c = extras == null ? null : extras.getStringArray(CandidatesExtras.EXTRA_CANDIDATES);
            candidates = c == null ? new String[0] : c;
        }

        public HandwrittenCharacter getCharacter() {
            return character;
        }

        public String[] getCandidates() {
            return candidates;
        }

        /**
         * Called when the screen comes back: shows the "N candidates" title again (a details pane
         * replaces it) and puts the drawn character back into the intent, where serializing reads it.
         */
        public void resume() {
            activity.setTitle(String.format(activity.getString(R.string.candidates), candidates.length));
            if (character != null) {
                activity.getIntent().putExtra(EXTRA_HKR_CHARACTER, character);
            }
        }
    }
}
