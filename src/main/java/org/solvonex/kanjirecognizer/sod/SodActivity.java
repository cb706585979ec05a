/*
 * Chooses a stroke data source once in onCreate. The local database is used only when the setting
 * is on, the database is installed and the license check passes; otherwise the server is used. A
 * loader is started with that id and the code point string. onCreateLoader maps the id back to the
 * source, and onLoadFinished parses the returned text into point lists, shows the drawing view and
 * animates when the result's flag is TRUE. A load error, a missing entry and unparsable data all
 * end in showMessage, which hides the view and disables both buttons. strokes keeps the parsed
 * lists so the draw button can replay them.
 */
package org.solvonex.kanjirecognizer.sod;

import android.graphics.PointF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.List;

import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseManager;
import org.solvonex.recognizer.sod.StrokeOrderParser;
import org.solvonex.recognizer.sod.StrokeOrderView;
import org.solvonex.recognizer.uitl.LoaderResult;
import org.solvonex.recognizer.uitl.Pair;

/**
 * Shows how a kanji is written: loads its stroke data from the local stroke order database (when
 * enabled, installed and licensed) or from the stroke order server, and animates the strokes.
 */
public class SodActivity extends ActionBarActivity implements View.OnClickListener,
        LoaderManager.LoaderCallbacks<LoaderResult<Pair<String, Boolean>>> {

    /**
     * Callers pass both extras: the code point string is used for loading, and the glyph appears
     * in the title and messages.
     */
    public static final String EXTRA_UNICODE_NUMBER = "org.solvonex.kanjirecognzier.UNICODE_NUMBER";
    public static final String EXTRA_KANJI_GLYPH = "org.solvonex.kanjirecognzier.KANJI_GLYPH";

    private static final String TAG = SodActivity.class.getSimpleName();

    private StrokeOrderView strokeOrderView;
    private TextView messageText;
    private ProgressBar progressBar;
    private Button drawButton;
    private Button clearButton;

    private String unicodeNumber;
    private String kanji;
    /**
     * null until a load succeeds; until then the draw button does nothing.
     */
    private List<List<PointF>> strokes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sod);

        unicodeNumber = getIntent().getStringExtra(EXTRA_UNICODE_NUMBER);
        kanji = getIntent().getStringExtra(EXTRA_KANJI_GLYPH);
        setTitle(getString(R.string.sod_title, kanji));

        strokeOrderView = findViewById(R.id.sod_draw_view);
        messageText = findViewById(R.id.messageText);
        progressBar = findViewById(R.id.progressBar);
        drawButton = findViewById(R.id.draw_sod_button);
        drawButton.setOnClickListener(this);
        clearButton = findViewById(R.id.clear_sod_button);
        clearButton.setOnClickListener(this);
        // The buttons stay disabled until strokes have been parsed.
        setButtonsEnabled(false);

        LicenseManager licenseManager = RecognizerApplication.getInstance().getLicenseManager();
        // loader 1 reads the local stroke order database, loader 0 queries the server
        int loaderId = KanjiRecognizerPreferences.getUseSodDb(this)
                && StrokeOrderDatabase.isDatabaseInstalled(this) && licenseManager.isLicensed(this)
                ? 1 : 0;
        Bundle args = new Bundle();
        args.putString("unicodeNumber", unicodeNumber);
        // Handed to the loader. onLoadFinished animates only when the second value of the result
        // pair is TRUE.
        args.putBoolean("animate", true);
        progressBar.setVisibility(View.VISIBLE);
        // After a configuration change, initLoader reuses the existing loader with this id and
        // delivers its cached result instead of loading again.
        LoaderManager.getInstance(this).initLoader(loaderId, args, this);
    }

    @Override
    public Loader<LoaderResult<Pair<String, Boolean>>> onCreateLoader(int loaderId, Bundle args) {
        // Uses the same id mapping as onCreate: 1 selects the database, and any other id selects
        // the server.
        StrokeDataSource source = loaderId == 1 ? StrokeOrderDatabase.getInstance(this)
                : HttpStrokeOrderSource.getInstance();
        return new StrokeOrderLoader(this, source, args.getString("unicodeNumber"),
                args.getBoolean("animate"));
    }

    @Override
    public void onLoadFinished(Loader<LoaderResult<Pair<String, Boolean>>> loader,
                               LoaderResult<Pair<String, Boolean>> result) {
        // The spinner is hidden on every outcome, including errors.
        progressBar.setVisibility(View.GONE);
        if (result.hasError()) {
            Exception e = result.getError();
            Log.w(TAG, "Error loading stroke order for " + unicodeNumber, e);
            showError(e);
            return;
        }
        String strokeData = result.getResult().getFirst();
        // A null text means the source has no stroke data for this kanji.
        if (strokeData == null) {
            showMessage(getString(R.string.sod_not_found, kanji));
            return;
        }
        try {
            strokes = StrokeOrderParser.parse(strokeData);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Invalid stroke order data for " + unicodeNumber, e);
            showError(e);
            return;
        }
        messageText.setVisibility(View.GONE);
        strokeOrderView.setVisibility(View.VISIBLE);
        setButtonsEnabled(true);
        strokeOrderView.setStrokes(strokes);
        // Boolean.TRUE.equals also treats a null flag as "do not animate".
        if (Boolean.TRUE.equals(result.getResult().getSecond())) {
            strokeOrderView.startAnimation();
        }
    }

    @Override
    public void onLoaderReset(Loader<LoaderResult<Pair<String, Boolean>>> loader) {
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.draw_sod_button) {
            // strokes is null after a failed load, so a tap then has no effect.
            if (strokes != null) {
                strokeOrderView.setStrokes(strokes);
                strokeOrderView.startAnimation();
            }
        } else if (view.getId() == R.id.clear_sod_button) {
            // Only the drawing is erased; strokes is kept for the next redraw.
            strokeOrderView.clear();
        }
    }

    /**
     * Example: a RuntimeException wrapping IOException("timeout") has the message
     * "java.io.IOException: timeout", which equals the cause's toString, so the detail shown is
     * "timeout". Any other wrapper keeps its own message.
     */
    private void showError(Exception e) {
        // RuntimeExceptions wrapping an IOException carry the useful message in the cause.
        Throwable cause = e.getCause() != null && e.getMessage() != null
                && e.getMessage().equals(String.valueOf(e.getCause())) ? e.getCause() : e;
        // Falls back to toString() when the chosen throwable has no message.
        String detail = cause.getMessage() != null ? cause.getMessage() : cause.toString();
        showMessage(getString(R.string.sod_error, detail));
    }

    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        strokeOrderView.setVisibility(View.GONE);
        setButtonsEnabled(false);
        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    private void setButtonsEnabled(boolean enabled) {
        drawButton.setEnabled(enabled);
        clearButton.setEnabled(enabled);
    }
}
