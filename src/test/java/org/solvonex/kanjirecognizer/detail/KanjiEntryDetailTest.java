/*
 * Drives the kanji details screen end to end under Robolectric. Each test installs kanji.db and
 * reaches KanjiEntryDetail in one of three ways: through the candidates list, through a component
 * link, or from the draw screen. It then checks what the screen shows. chooseOnCandidates and
 * shown handle the navigation and the wait for the detail layout, while text and allText read
 * views back as strings. The first test also checks the favourite star against HistoryDatabase,
 * and the speak button against the speech engine's init callback and the TTS preference.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.CandidatesExtras;
import org.solvonex.recognizer.IntentSpan;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.history.HistoryDatabase;

public class KanjiEntryDetailTest extends AppTestBase {

    /**
     * Opens the candidates list for the given literals, with the database-available extra set to
     * true, and taps its first row, so the detail screen is always for candidates[0].
     */
    private KanjiEntryDetail chooseOnCandidates(String... candidates) throws Exception {
        Intent intent = new Intent(app, KanjiCandidates.class)
                .putExtra(CandidatesExtras.EXTRA_CANDIDATES, candidates)
                .putExtra("org.solvonex.recognizer.isDbAvailable", true);
        KanjiCandidates screen = Robolectric.buildActivity(KanjiCandidates.class, intent).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // The start request can come after the click returns, so the test waits until one is
        // queued before following it.
        idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shown(follow(screen, KanjiEntryDetail.class));
    }

    private static KanjiEntryDetail shown(KanjiEntryDetail detail) throws Exception {
        // Waits for the details layout to become visible before any view is read, since every
        // assertion needs the filled-in screen.
        idleUntil(() -> detail.findViewById(R.id.kanjiDetailLayout).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static String text(KanjiEntryDetail detail, int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /**
     * Flattens a view tree into one string, writing each child's text, or its own flattened text,
     * followed by '|'. A row holding the TextViews "Unicode" and "65E5" yields "Unicode|65E5|",
     * which is why the expected rows below have '|' between label and value. Views that are
     * neither groups nor TextViews add only the separator.
     */
    private static String allText(View v) {
        if (v instanceof ViewGroup) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(allText(((ViewGroup) v).getChildAt(i))).append('|');
            }
            return sb.toString();
        }
        return v instanceof TextView ? ((TextView) v).getText().toString() : "";
    }

    @Test
    public void candidateShowsDetailsAndStarsFavourite() throws Exception {
        install("kanji.db");
        // Registers Japanese with the shadow speech engine before the screen is built, because the
        // speak-button checks below depend on it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE);
        KanjiEntryDetail detail = chooseOnCandidates("日", "目");

        assertEquals("日", text(detail, R.id.kanjiText));
        assertTrue(text(detail, R.id.details_onyomi_text).contains("ニチ"));
        assertTrue(text(detail, R.id.details_kunyomi_text).contains("ひ"));
        assertEquals("日", text(detail, R.id.radicalGlyphText));
        assertEquals("72", text(detail, R.id.radicalNumberText));
        assertEquals("4", text(detail, R.id.strokeCountText));
        // Meanings are laid out as child views, so the whole translations block is flattened and
        // searched rather than a single TextView.
        assertTrue(allText(detail.findViewById(R.id.translations_layout)).contains("day"));
        String codes = allText(detail.findViewById(R.id.codes_layout));
        // Each pair must appear as an adjacent label and value in the flattened codes block; a
        // failure message names the missing row together with the whole block.
        for (String row : new String[] {"Unicode|65E5", "JIS code|467C (38-92)", "Shift_JIS code|93FA",
                "Classical radical|72", "Grade|Elementary school, grade 1", "JLPT level|4 (N5)"}) {
            assertTrue(row + " in " + codes, codes.contains(row));
        }
        // the summary (shared text) of a fresh entry starts with its readings
        assertTrue(KanjiDatabase.getInstance(app).getCharacter("日").getSummaryText().startsWith("ニチ"));

        View star = detail.findViewById(R.id.star_kanji);
        HistoryDatabase history = HistoryDatabase.getInstance(app);
        // Two clicks on the star: the first adds 日 to the favourites and the second removes it
        // again, as findFavoriteId shows.
        star.performClick();
        assertNotNull(history.findFavoriteId("日"));
        star.performClick();
        assertNull(history.findFavoriteId("日"));

        // speak button: only once speech is ready, and only while the preference wants it
        View speak = detail.findViewById(R.id.speak_button);
        // The activity's engine is the last one the shadow created; until its init callback runs,
        // the button stays GONE.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(View.GONE, speak.getVisibility());
        // Calling the captured init listener with SUCCESS makes the engine ready, so the button
        // shows and a click speaks the on reading ニチ.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(View.VISIBLE, speak.getVisibility());
        speak.performClick();
        assertTrue(shadowOf(tts).getSpokenTextList().contains("ニチ"));
        // commit() writes synchronously, so the next init callback already sees pref_wants_tts as
        // false and hides the button even though speech is ready.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_wants_tts", false).commit();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals(View.GONE, speak.getVisibility());
    }

    @Test
    public void componentsLinkToTheirDetails() throws Exception {
        install("kanji.db");
        KanjiEntryDetail detail = chooseOnCandidates("明");
        TextView components = detail.findViewById(R.id.characterDecomposition);
        // The component links arrive after the layout does, so the test waits until the text is
        // Spanned and carries exactly two IntentSpans, one for each component of 明.
        idleUntil(() -> components.getText() instanceof Spanned
                && ((Spanned) components.getText()).getSpans(0, components.length(), IntentSpan.class).length == 2);
        assertEquals("日 月", components.getText().toString());
        // In "日 月", index 2 is 月, so the only span over [2, 3) is that link; clicking it opens a
        // second detail screen for 月.
        IntentSpan[] links = ((Spanned) components.getText()).getSpans(2, 3, IntentSpan.class);
        links[0].onClick(components);
        KanjiEntryDetail moon = shown(follow(detail, KanjiEntryDetail.class));
        assertEquals("月", text(moon, R.id.kanjiText));
    }

    @Test
    public void unknownLiteralShowsNotFound() throws Exception {
        install("kanji.db", "handwriting-ja-combined-full.model");
        RecognizeKanjiActivity main = Robolectric.buildActivity(RecognizeKanjiActivity.class).setup().get();
        // A literal that is not in kanji.db opens no details; instead a toast names it, and the
        // toast may appear after showDetails returns, hence the wait.
        main.showDetails("x");
        idleUntil(() -> ShadowToast.showedToast("Kanji x not found"));
    }
}
