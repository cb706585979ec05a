/*
 * Builds the answer list for a kanji quiz. It picks a pool of characters from the grade code,
 * draws a random set of distinct characters from it, and fills one Answer per character with its
 * meaning and reading. Codes starting with "N" select a JLPT level list. Codes starting with "F"
 * read the favorites from the history database. Any other code is parsed as a numeric school
 * grade. Stroke data is fetched only when includeStrokeOrder is true.
 */
package org.solvonex.kanjirecognizer.quiz;

import android.database.Cursor;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.solvonex.kanjirecognizer.detail.KanjiCharacter;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.sod.StrokeDataSource;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.quiz.QuizQuestion;
import org.solvonex.recognizer.quiz.QuizSettings;

public class KanjiQuizBuilder extends QuizQuestion {

    private transient KanjiDatabase kanjiSource;
    private transient HistoryDatabase historyDatabase;
    private transient StrokeDataSource strokeDataSource;
    private static final String TAG = KanjiQuizBuilder.class.getSimpleName();
    private SecureRandom random = new SecureRandom();

    public KanjiQuizBuilder(QuizSettings settings, KanjiDatabase kanjiSource,
                            HistoryDatabase historyDatabase, StrokeDataSource strokeDataSource) {
        super(settings);
        this.kanjiSource = kanjiSource;
        this.historyDatabase = historyDatabase;
        this.strokeDataSource = strokeDataSource;
        // Stroke order starts off, so generateAnswers skips the stroke fetch unless the flag is
        // set to true after construction.
        includeStrokeOrder = false;
    }

    @Override
    public void generateAnswers() {
        String[] kanji;
        // The level number follows the letter: "N5" parses "5" and asks for level 5.
        if (grade.startsWith("N")) {
            kanji = JlptKanjiLists.getKanjiForLevel(Integer.parseInt(grade.substring(1)));
        } else if (grade.startsWith("F")) {
            // The finally block closes the cursor even when the "character" column is missing and
            // the read throws.
            Cursor cursor = historyDatabase.getFavorites();
            List<String> chars = new ArrayList<String>();
            try {
                while (cursor.moveToNext()) {
                    chars.add(cursor.getString(cursor.getColumnIndexOrThrow("character")));
                }
            } finally {
                cursor.close();
            }
            kanji = chars.toArray(new String[chars.size()]);
        } else {
            kanji = kanjiSource.getKanjiByGrade(Integer.parseInt(grade));
        }

        // With an empty pool, numKanji is set to 0 and no answers are added.
        if (kanji.length == 0) {
            numKanji = 0; // none available, corner case
            return;
        }

        // The target is clamped to the pool size; for example, 3 favorites with numKanji 10 yield
        // a quiz of 3.
        if (kanji.length < numKanji) {
            numKanji = kanji.length;
        }

        // The LinkedHashSet drops repeated draws and keeps draw order, so the answers come out in
        // random order.
        Set<String> rset = new LinkedHashSet<String>();
        // This draws with replacement until the number of distinct characters reaches numKanji.
        while (rset.size() != numKanji) {
            rset.add(kanji[random.nextInt(kanji.length)]);
        }

        for (String ch : rset) {
            KanjiCharacter character = kanjiSource.getCharacter(ch);
            Answer answer = new Answer();
            answer.kanji = ch;
            answer.meaning = character.getMeaningsText();
            answer.reading = character.getReadingSummary();
            if (includeStrokeOrder) {
                // A failed fetch is logged and leaves strokeData null, and the answer is still
                // added. KrQuizAnswerDetails then loads the strokes itself when the answer is
                // shown.
                try {
                    // fetch stroke data
                    answer.strokeData = strokeDataSource.getStrokeDataByKanji(ch);
                } catch (Exception err) {
                    Log.w(TAG, "Cannot connect to SOD server: " + err.getMessage(), err);
                    answer.strokeData = null;
                }
            }
            answers.add(answer);
        }
    }

}
