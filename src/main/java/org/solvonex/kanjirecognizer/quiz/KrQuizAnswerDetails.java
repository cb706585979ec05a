/*
 * Shows the stroke order for a quiz answer. It reuses stroke data the answer already carries;
 * otherwise it starts a loader that reads from the local stroke order database or the HTTP server.
 * The loader receives the character's unicode number and returns the data without animation.
 */
package org.solvonex.kanjirecognizer.quiz;

import android.os.Bundle;

import androidx.loader.content.Loader;

import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.kanjirecognizer.sod.HttpStrokeOrderSource;
import org.solvonex.kanjirecognizer.sod.StrokeOrderDatabase;
import org.solvonex.kanjirecognizer.sod.StrokeOrderLoader;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseManager;
import org.solvonex.recognizer.quiz.QuizAnswerDetails;
import org.solvonex.recognizer.uitl.LoaderResult;
import org.solvonex.recognizer.uitl.Pair;
import org.solvonex.recognizer.uitl.UnicodeUtils;

public class KrQuizAnswerDetails extends QuizAnswerDetails {
    @Override
    protected void loadStrokeOrder() {
        // Prefetched data is shown right away, with no loader and no progress indicator.
        if (answer.strokeData != null) {
            strokeData = answer.strokeData;
            showStrokeOrder(strokeData);
            setSupportProgressBarIndeterminateVisibility(false);
            return;
        }
        final Bundle args = new Bundle();
        args.putBoolean("animate", false);
        // The loader looks characters up by unicode number through getStrokeDataByUnicode, so the
        // kanji is converted here.
        args.putString("unicodeNumber", UnicodeUtils.toUnicodeNumber(answer.kanji));
        LicenseManager licenseManager = RecognizerApplication.getInstance().getLicenseManager();
        // loader 1 reads the local stroke order database, loader 0 queries the server
        int loaderId = KanjiRecognizerPreferences.getUseSodDb(this) &&
                StrokeOrderDatabase.isDatabaseInstalled(this) && licenseManager.isLicensed(this)
                ? 1 : 0;
        // initLoader reuses a loader that already exists with the same id, and the progress
        // indicator is shown only if that loader is running.
        if (getSupportLoaderManager().initLoader(loaderId, args, this).isStarted()) {
            setSupportProgressBarIndeterminateVisibility(true);
        }
    }

    /**
     * Receives the bundle built in loadStrokeOrder; id 1 uses the database singleton and any other
     * id uses the HTTP singleton.
     */
    public Loader<LoaderResult<Pair<String,Boolean>>> onCreateLoader(int loaderId, Bundle bundle) {
        String unicodeNumber = bundle.getString("unicodeNumber");
        boolean animate = bundle.getBoolean("animate");
        return new StrokeOrderLoader(this, loaderId == 1 ?
                StrokeOrderDatabase.getInstance(this) : HttpStrokeOrderSource.getInstance(), unicodeNumber, animate);
    }
}
