/*
 * Runs the kanji quiz end to end under Robolectric. openConfiguration installs the recognition
 * files, opens the draw screen and picks its quiz menu item, and launch sets the two spinners and
 * presses OK to build the quiz from the intent it starts. Each test waits for a question with
 * awaitQuestion, then answers by passing or by drawing strokes from DRAWINGS and pressing
 * recognize. Tests that judge drawn answers first register the bell and buzz sounds with
 * ShadowMediaPlayer. Finished quizzes are followed to QuizResults, and one results row is followed
 * on to the answer details.
 */
package org.solvonex.kanjirecognizer.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.RecognizeKanjiActivity;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseRecord;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;
import org.solvonex.recognizer.quiz.QuizResults;
import org.solvonex.recognizer.sod.StrokeOrderView;

public class KanjiQuizTest extends AppTestBase {

    /** Menu quiz on the draw screen, as a user opens the quiz configuration. */
    private KanjiQuizConfiguration openConfiguration() throws Exception {
        // The model and kanji database must be in storage before the draw screen is built, so that
        // it has its recognition files in place.
        install("handwriting-ja-combined-full.model", "kanji.db");
        RecognizeKanjiActivity main = Robolectric.buildActivity(RecognizeKanjiActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        // The popup is used only as a source of an empty Menu for the activity to fill; its null
        // anchor is never shown.
        Menu menu = new PopupMenu(main, null).getMenu();
        main.onCreateOptionsMenu(menu);
        main.onOptionsItemSelected(menu.findItem(R.id.menu_quiz));
        // The quiz menu item starts an implicit intent, so it is resolved through the manifest
        // rather than followed by component.
        return resolve(main, KanjiQuizConfiguration.class);
    }

    /** Starts the activity an implicit intent of the app resolves to through the manifest. */
    private <T extends Activity> T resolve(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // An implicit intent has no component, so the resolved class name is written into it;
        // without this, getComponent on the next line would be null.
        next.setClassName(app, app.getPackageManager().resolveActivity(next, 0).activityInfo.name);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private KanjiQuizActivity start(KanjiQuizConfiguration conf, String grade) {
        return launch(conf, grade).get();
    }

    private ActivityController<KanjiQuizActivity> launch(KanjiQuizConfiguration conf, String grade) {
        ((Spinner) conf.findViewById(R.id.numKanjiSpinner)).setSelection(0);
        String[] grades = app.getResources().getStringArray(R.array.quiz_grade_values);
        ((Spinner) conf.findViewById(R.id.gradeSpinner)).setSelection(java.util.Arrays.asList(grades).indexOf(grade));
        conf.findViewById(R.id.okButton).performClick();
        // The quiz activity is built from the intent the configuration screen just started, so it
        // receives whatever that screen put into it.
        return Robolectric.buildActivity(KanjiQuizActivity.class, shadowOf(conf).getNextStartedActivity()).setup();
    }

    private void addSounds() {
        for (int sound : new int[]{R.raw.bell, R.raw.buzz}) {
            // Each raw sound is registered under its android.resource URI, so a player created for
            // that URI finds a 100 ms clip with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    /** Runs the main looper, letting the quiz's delays pass, until the progress text shows the question. */
    private static void awaitQuestion(Activity quiz, int number) throws InterruptedException {
        TextView progress = quiz.findViewById(R.id.quiz_progress_text);
        idleUntil(() -> {
            // Each round moves the main looper's clock 100 ms ahead, so delayed steps of the quiz
            // run without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The text alone is not enough: the pass button being enabled shows the question is
            // ready to take input.
            return progress.getText().toString().equals(number + "/3") && quiz.findViewById(R.id.pass_button).isEnabled();
        });
    }

    /** Strokes given as x0,y0,x1,y1 in fractions of the pad, drawn as touches. */
    private static void draw(View pad, float[]... lines) {
        // All strokes share one down time t and each spans 100 ms of event time (t to t + 100),
        // since the events are 10 ms apart.
        long t = SystemClock.uptimeMillis();
        for (float[] l : lines) {
            for (int i = 0; i <= 10; i++) {
                // Each stroke is 11 events: DOWN at i = 0, MOVE for i = 1 to 9, and UP at i = 10.
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
                // Points lie on the straight line between the two ends. For example, at i = 5 on a
                // 1000 px wide pad, {0.15, 0.5, 0.85, 0.5} gives x = (0.15 + 0.7 × 5 / 10) × 1000
                // = 500.
                float x = (l[0] + (l[2] - l[0]) * i / 10) * pad.getWidth();
                float y = (l[1] + (l[3] - l[1]) * i / 10) * pad.getHeight();
                pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            }
        }
    }

    /**
     * Stroke drawings for three kanji, one float array per stroke. Their lengths (1, 2 and 2) are
     * compared later with the stroke counts of the stroke order view.
     */
    private static final Map<String, float[][]> DRAWINGS = new HashMap<>();
    static {
        DRAWINGS.put("一", new float[][]{{0.15f, 0.5f, 0.85f, 0.5f}});
        DRAWINGS.put("二", new float[][]{{0.3f, 0.35f, 0.7f, 0.35f}, {0.15f, 0.65f, 0.85f, 0.65f}});
        DRAWINGS.put("十", new float[][]{{0.15f, 0.45f, 0.85f, 0.45f}, {0.5f, 0.15f, 0.5f, 0.85f}});
    }

    @Test
    public void gradeOneQuizShowsReadings() throws Exception {
        KanjiQuizActivity quiz = start(openConfiguration(), "1");
        // The quiz shows a reading, not the kanji, so each shown reading is checked against the
        // reading summaries of every grade 1 kanji.
        Set<String> gradeOneReadings = new HashSet<>();
        KanjiDatabase db = KanjiDatabase.getInstance(app);
        for (String k : db.getKanjiByGrade(1)) {
            gradeOneReadings.add(db.getCharacter(k).getReadingSummary());
        }
        for (int i = 1; i <= 3; i++) {
            awaitQuestion(quiz, i);
            String reading = ((TextView) quiz.findViewById(R.id.reading_text)).getText().toString();
            assertTrue(reading, gradeOneReadings.contains(reading));
            quiz.findViewById(R.id.pass_button).performClick();
        }
        // After the third pass the quiz finishes and starts the results screen, which follow
        // checks.
        idleUntil(quiz::isFinishing);
        follow(quiz, QuizResults.class);
    }

    @Test
    public void answerAfterStopOrWithoutCandidatesLeavesTheQuizGoing() throws Exception {
        addSounds();
        ActivityController<KanjiQuizActivity> controller = launch(openConfiguration(), "1");
        KanjiQuizActivity quiz = controller.get();
        awaitQuestion(quiz, 1);
        View pad = quiz.findViewById(R.id.kanji_draw_view);
        // an answer judged while the screen is stopped (its sound players released)
        draw(pad, DRAWINGS.get("一"));
        controller.pause().stop();
        quiz.findViewById(R.id.recognize_button).performClick();
        awaitQuestion(quiz, 2);
        controller.restart().resume();
        // a pad of no size gives the recognizer no candidates: a message, and the buttons work again
        draw(pad, DRAWINGS.get("一"));
        // The zero width only takes effect after requestLayout and a looper idle, so recognize
        // then sees a pad with no size.
        pad.getLayoutParams().width = 0;
        pad.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        quiz.findViewById(R.id.recognize_button).performClick();
        // Still question 2, with pass enabled again: a failed recognition neither advances the
        // quiz nor leaves the buttons disabled.
        awaitQuestion(quiz, 2);
        assertEquals(app.getString(R.string.hkr_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesQuizJudgesAndShowsResults() throws Exception {
        // A purchased licence is saved first, because LicenceTest shows that the quiz
        // configuration refuses grades beyond the free ones without a licence.
        LicenseDatabase.getInstance(app).saveRecord(new LicenseRecord(LicenseRecord.State.PURCHASED, "order", "token",
                app.getString(R.string.license_sku), 1L, null));
        // Removing the history database leaves no favourites, so the first favourites quiz
        // finishes at once with the not-enough-favourites toast.
        new File(STORAGE, "kanjirecognizer/history.db").delete();
        KanjiQuizConfiguration conf = openConfiguration();
        KanjiQuizActivity empty = start(conf, "F");
        idleUntil(empty::isFinishing);
        assertEquals(app.getString(R.string.not_enough_favorites_for_quiz), ShadowToast.getTextOfLatestToast());

        addSounds();
        // Maps each reading summary back to its kanji, since the quiz screen shows only the
        // reading; this relies on the three kanji having distinct summaries.
        Map<String, String> byReading = new HashMap<>();
        for (String k : DRAWINGS.keySet()) {
            HistoryDatabase.getInstance(app).addFavorite(new HistoryEntry(k, "", ""));
            byReading.put(KanjiDatabase.getInstance(app).getCharacter(k).getReadingSummary(), k);
        }
        // The same configuration screen is reused; launch sets both spinners again before pressing
        // OK.
        KanjiQuizActivity quiz = start(conf, "F");
        View pad = quiz.findViewById(R.id.kanji_draw_view);
        TextView numCorrect = quiz.findViewById(R.id.num_correct_text);
        String[] asked = new String[3];
        for (int i = 0; i < 3; i++) {
            awaitQuestion(quiz, i + 1);
            asked[i] = byReading.get(((TextView) quiz.findViewById(R.id.reading_text)).getText().toString());
            if (i == 2) {
                quiz.findViewById(R.id.pass_button).performClick();
                break;
            }
            // the first answer is another kanji (wrong), the second the asked one (right)
            String drawn = i == 1 ? asked[i] : asked[i].equals("一") ? "二" : "一";
            draw(pad, DRAWINGS.get(drawn));
            quiz.findViewById(R.id.recognize_button).performClick();
            awaitQuestion(quiz, i + 2);
            // num_correct_text is checked once the next question shows, so it already counts the
            // answer just judged.
            assertEquals(i + "/3", numCorrect.getText().toString());
        }
        idleUntil(quiz::isFinishing);

        QuizResults results = follow(quiz, QuizResults.class);
        assertEquals("1/3 correct", ((TextView) results.findViewById(R.id.score_text)).getText().toString());
        ListView list = results.findViewById(R.id.results_list);
        String[] expected = {"Wrong", "Right", "Passed"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(asked[i], ((TextView) row.findViewById(R.id.kanjiText)).getText().toString());
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
        }

        // Row 1 holds the correctly drawn kanji; clicking it opens its answer details through an
        // implicit intent.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        KrQuizAnswerDetails details = resolve(results, KrQuizAnswerDetails.class);
        StrokeOrderView sod = details.findViewById(R.id.sod_draw_view);
        // Strokes load after the screen is built, so the test waits until there are some; the
        // count must equal the number of strokes in that kanji's drawing (for example 2 for 二).
        idleUntil(() -> !sod.getStrokes().isEmpty());
        assertEquals(DRAWINGS.get(asked[1]).length, sod.getStrokes().size());
        assertFalse(details.isFinishing());
    }
}
