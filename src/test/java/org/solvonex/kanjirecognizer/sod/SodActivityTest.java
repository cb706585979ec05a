/*
 * Tests the stroke order screen, which takes its strokes from the server set in preferences, or
 * from the installed stroke-order.db when a licence exists and pref_use_sod_db is set. The open
 * helpers wait until the progress bar is gone, which marks the end of loading whether or not it
 * worked. strokes reports -1 when the stroke view is hidden, and message reads the text shown
 * instead. stopServer points the server URL at a port nothing listens on, so any server request
 * fails to connect.
 */
package org.solvonex.kanjirecognizer.sod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.KanjiEntryDetail;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseRecord;
import org.solvonex.recognizer.sod.StrokeOrderView;

public class SodActivityTest extends AppTestBase {

    private static SodActivity open(SodActivity sod) throws Exception {
        // The progress bar is hidden when loading ends, both on success and on failure, so this
        // waits for either outcome.
        idleUntil(() -> sod.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return sod;
    }

    private SodActivity open(String unicode, String kanji) throws Exception {
        // The code point is given in hex beside the glyph itself, for example "65e5" with 日.
        Intent intent = new Intent(app, SodActivity.class)
                .putExtra("org.solvonex.kanjirecognzier.UNICODE_NUMBER", unicode)
                .putExtra("org.solvonex.kanjirecognzier.KANJI_GLYPH", kanji);
        return open(Robolectric.buildActivity(SodActivity.class, intent).setup().get());
    }

    private static int strokes(SodActivity sod) {
        StrokeOrderView view = sod.findViewById(R.id.sod_draw_view);
        // -1 is returned while the view is hidden, so a failed load is distinguished from a loaded
        // kanji with zero strokes.
        return view.getVisibility() == View.VISIBLE ? view.getStrokes().size() : -1;
    }

    private static String message(SodActivity sod) {
        return ((TextView) sod.findViewById(R.id.messageText)).getText().toString();
    }

    private void stopServer() throws Exception {
        // freePort closes its socket before returning, so nothing listens on the chosen port and
        // requests to it are refused. The database preference is turned on in the same commit.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_use_sod_db", true)
                .putString("pref_stroke_order_server_url", "http://127.0.0.1:" + freePort() + "/kanji/").commit();
    }

    @Test
    public void detailsButtonShowsStrokesFromServer() throws Exception {
        // kanji.db supplies the character entry passed to the detail screen.
        install("kanji.db");
        Intent intent = new Intent(app, KanjiEntryDetail.class).putExtra("org.solvonex.recognizer.characterEntry",
                KanjiDatabase.getInstance(app).getCharacter("日"));
        KanjiEntryDetail detail = Robolectric.buildActivity(KanjiEntryDetail.class, intent).setup().get();
        detail.findViewById(R.id.sod_button).performClick();
        SodActivity sod = open(follow(detail, SodActivity.class));
        // Four strokes for 日, loaded from the server set up in AppTestBase.
        assertEquals(4, strokes(sod));
        assertEquals("Stroke order: 日", sod.getTitle().toString());
    }

    @Test
    public void localDatabaseWithLicenceWorksWithoutServer() throws Exception {
        install("stroke-order.db");
        LicenseDatabase.getInstance(app).saveRecord(new LicenseRecord(LicenseRecord.State.PURCHASED, "order-1",
                "token-1", RecognizerApplication.getInstance().getLicenseManager().getSku(), 1L, ""));
        // With the server unreachable, the four strokes below can only come from the local
        // database.
        stopServer();
        assertEquals(4, strokes(open("65e5", "日")));
        // 気 is not in the local database, and the screen shows a message rather than asking the
        // unreachable server.
        SodActivity unknown = open("6c17", "気");
        assertEquals("No stroke order data for 気", message(unknown));
    }

    @Test
    public void unknownCharacterAndServerErrorsShowMessages() throws Exception {
        // With nothing installed, the default server answers, but it has no data for 気.
        SodActivity unknown = open("6c17", "気");
        assertEquals(-1, strokes(unknown));
        assertEquals("No stroke order data for 気", message(unknown));

        // the installed database without a licence is not used
        install("stroke-order.db");
        stopServer();
        // Without a licence, the installed database is passed over, the unreachable server is
        // asked, and that request fails.
        assertTrue(message(open("65e5", "日")).startsWith("Could not get stroke order: "));
        // Only the storage copy is deleted; the prepared file under target/stub-data stays for the
        // other tests.
        new File(STORAGE, "kanjirecognizer/stroke-order.db").delete();
        SodActivity error = open("65e5", "日");
        assertEquals(-1, strokes(error));
        // Once the database file is gone, the message carries the connection failure to 127.0.0.1.
        assertTrue(message(error), message(error).startsWith("Could not get stroke order: Connect to 127.0.0.1"));
    }
}
