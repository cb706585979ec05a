package org.solvonex.recognizer.quiz;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.sod.StrokeOrderParser;
import org.solvonex.recognizer.sod.StrokeOrderView;
import org.solvonex.recognizer.uitl.LoaderResult;
import org.solvonex.recognizer.uitl.Pair;
import org.solvonex.recognizer.uitl.TextViewUtils;

/**
 * Shows one quiz answer: the kanji, its reading and meaning, and its stroke order. Subclasses get
 * the stroke data (loadStrokeOrder, onCreateLoader); the loader delivers the data paired with an
 * animate flag.
 */
public abstract class QuizAnswerDetails extends ActionBarActivity
        implements LoaderManager.LoaderCallbacks<LoaderResult<Pair<String, Boolean>>> {

    private static final String TAG = QuizAnswerDetails.class.getSimpleName();

    protected QuizQuestion.Answer answer;

    protected String strokeData;

    private StrokeOrderView strokeOrderView;

    /**
     * Gets the answer's stroke data and shows it with showStrokeOrder.
     */
    protected abstract void loadStrokeOrder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature has to be requested before super.onCreate and setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_answer_details);
        setSupportProgressBarIndeterminateVisibility(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        answer = (QuizQuestion.Answer) getIntent().getSerializableExtra(QuizResults.EXTRA_ANSWER);

        setTitle(getString(R.string.details_for, answer.kanji));

        TextView kanjiText = findViewById(R.id.kanjiText);
        kanjiText.setText(answer.kanji);
        TextView readingText = findViewById(R.id.reading_text);
        TextViewUtils.setupTextView(readingText);
        readingText.setText(answer.reading);
        ((TextView) findViewById(R.id.meaning_text)).setText(answer.meaning);

        strokeOrderView = findViewById(R.id.sod_draw_view);
        strokeOrderView.setAnnotated(true);

        loadStrokeOrder();
    }

    /**
     * Draws the stroke order given as JSON.
     */
    protected void showStrokeOrder(String json) {
        strokeOrderView.clear();
        strokeOrderView.setStrokes(StrokeOrderParser.parse(json));
        strokeOrderView.invalidate();
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<Pair<String, Boolean>>> loader,
                               LoaderResult<Pair<String, Boolean>> data) {
        setSupportProgressBarIndeterminateVisibility(false);
        if (data != null && data.hasError()) {
            Log.w(TAG, "loading stroke order failed", data.getError());
            Toast.makeText(this, getString(R.string.quiz_sod_load_error, data.getError().getMessage()),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        Pair<String, Boolean> result = data == null ? null : data.getResult();
        if (result == null || result.getFirst() == null) {
            Toast.makeText(this, getString(R.string.quiz_sod_not_found, answer.kanji), Toast.LENGTH_SHORT).show();
            return;
        }

        strokeData = result.getFirst();
        showStrokeOrder(strokeData);
        if (Boolean.TRUE.equals(result.getSecond())) {
            strokeOrderView.startAnimation();
        }
    }

    /**
     * The loader's data is dropped: fall back to the stroke data the answer itself carries (which
     * may be null). The view keeps what it shows.
     */
    @Override
    public void onLoaderReset(Loader<LoaderResult<Pair<String, Boolean>>> loader) {
        strokeData = answer.strokeData;
    }
}
