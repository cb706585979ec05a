/*
 * Covers text search on the draw screen. A search intent for a reading, a meaning or the literal
 * itself must lead to a KanjiCandidates list containing 日, and each query must end up in the
 * recent-suggestions provider. license and started are public static so other tests can reuse them
 * to store a purchase and to check a queued start request.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseRecord;

public class KanjiSearchTest extends AppTestBase {

    /** Stores a purchase of the app's sku, as the inventory listener does. */
    public static void license() {
        // Uses the license manager's own sku so the record is for this app, with the current time
        // and a null last argument.
        LicenseDatabase.getInstance(RecognizerApplication.getInstance()).saveRecord(new LicenseRecord(
                LicenseRecord.State.PURCHASED, "order-1", "token-1",
                RecognizerApplication.getInstance().getLicenseManager().getSku(), System.currentTimeMillis(), null));
    }

    /** Whether the activity's latest start request is for the given class (the permission request comes first). */
    public static boolean started(Activity from, Class<?> expected) {
        // peek leaves the intent queued for a later follow; an intent without a component, such as
        // an action-only request, never matches.
        Intent next = shadowOf(from).peekNextStartedActivity();
        return next != null && next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName());
    }

    @Test
    public void searchByReadingMeaningAndLiteralListsTheKanji() throws Exception {
        install("handwriting-ja-combined-full.model", "kanji.db");
        String[] queries = {"ニチ", "sun", "日"};
        // The first search starts the activity; later ones reach it on top (singleTop) as new intents.
        ActivityController<RecognizeKanjiActivity> controller =
                Robolectric.buildActivity(RecognizeKanjiActivity.class, search(queries[0])).setup();
        RecognizeKanjiActivity activity = controller.get();
        // Before a purchase is stored, onSearchRequested returns false; after license() it returns
        // true.
        assertFalse("unlicensed: the feature dialog instead", activity.onSearchRequested());
        license();
        assertTrue(activity.onSearchRequested());
        for (String query : queries) {
            // Reference comparison is enough here: it is true only for the first element of this
            // same array, whose intent already launched the activity.
            if (query != queries[0]) {
                // Later queries reach the running activity as new intents rather than as a new
                // launch.
                controller.newIntent(search(query));
            }
            // Each query's candidates screen start is awaited before follow takes it from the
            // queue.
            idleUntil(() -> started(activity, KanjiCandidates.class));
            KanjiCandidates candidates = follow(activity, KanjiCandidates.class);
            // Reads the items straight from the fragment's adapter; for example, "ニチ" must list 日
            // somewhere, not necessarily first.
            ListAdapter list = ((KanjiCandidatesFragment) candidates.getSupportFragmentManager()
                    .findFragmentById(R.id.candidates_list)).getListAdapter();
            List<Object> shown = new ArrayList<>();
            for (int i = 0; i < list.getCount(); i++) {
                shown.add(list.getItem(i));
            }
            assertTrue(query + " -> " + shown, shown.contains("日"));
        }
        // The provider authority comes from resources; each searched query should appear as a row
        // whose "query" column holds it.
        Cursor recent = app.getContentResolver().query(Uri.parse("content://"
                + app.getString(R.string.suggestions_authority) + "/suggestions"), null, null, null, null);
        List<String> saved = new ArrayList<>();
        while (recent.moveToNext()) {
            saved.add(recent.getString(recent.getColumnIndexOrThrow("query")));
        }
        recent.close();
        assertTrue(saved.toString(), saved.containsAll(List.of(queries)));
    }

    private static Intent search(String query) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }
}
