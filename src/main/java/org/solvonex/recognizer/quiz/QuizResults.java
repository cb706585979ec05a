/*
 * Shows the outcome of a finished quiz passed in the starting intent: a score line, then one row
 * per answer with its kanji coloured by correctness, its reading and a result label. A tap opens
 * that answer's details. A long press opens a context menu that can open the details or save the
 * kanji as a favorite. Each list position indexes the same answer list the adapter was built from,
 * so the click and menu handlers look the answer up by position.
 */
package org.solvonex.recognizer.quiz;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;


import java.util.List;

import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.history.HistoryEntry;
import org.solvonex.recognizer.quiz.QuizQuestion.Answer;

/**
 * Shows a finished quiz: the total and each kanji with its reading and result. Tapping an answer
 * (or its context menu's details item) opens the answer details.
 */
public class QuizResults extends ActionBarActivity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_QUIZ = "org.example.recognizer.QUIZ";

    public static final String EXTRA_ANSWER = "org.solvonex.recognizer.ANSWER";

    private static final String TAG = QuizResults.class.getSimpleName();

    private QuizQuestion quiz;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quiz_results);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The quiz arrives serialized in the intent, and every later handler reads answers from
        // this field, so it must be set before the list is built.
        quiz = (QuizQuestion) getIntent().getSerializableExtra(EXTRA_QUIZ);
        setTitle(getString(R.string.quiz_results_title, quiz.getGradeLabel()));

        List<Answer> answers = quiz.getAnswers();
        TextView scoreText = findViewById(R.id.score_text);
        // The score fills two placeholders with the correct count and the total; for example, 7
        // correct out of 10 answers gives 7 and 10.
        scoreText.setText(getString(R.string.quiz_score, quiz.getNumCorrect(), answers.size()));

        ListView list = findViewById(R.id.results_list);
        list.setAdapter(new ResultsAdapter(answers));
        list.setOnItemClickListener(this);
        // Without this registration, long presses on rows would not open the quiz_results_context
        // menu.
        registerForContextMenu(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showDetails(quiz.getAnswers().get(position));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        getMenuInflater().inflate(R.menu.quiz_results_context, menu);
        // The header shows the kanji of the long-pressed row, and info.position is the same
        // answer-list index that onItemClick uses.
        menu.setHeaderTitle(quiz.getAnswers().get(info.position).kanji);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Answer answer = quiz.getAnswers().get(info.position);
        if (item.getItemId() == R.id.menu_quiz_details) {
            showDetails(answer);
            return true;
        } else if (item.getItemId() == R.id.menu_quiz_add_to_favorites) {
            addToFavorites(answer);
            return true;
        }
        // Items not handled here fall through to the superclass, which decides the return value.
        return super.onContextItemSelected(item);
    }

    /**
     * The details activity lives in the app package, so it is started by its implicit action.
     */
    private void showDetails(Answer answer) {
        Intent intent = new Intent(getPackageName() + ".QUIZ_ANSWER_DETAILS");
        // Limiting the intent to this package keeps any other app that declares the same action
        // from receiving the answer.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_ANSWER, answer);
        startActivity(intent);
    }

    private void addToFavorites(Answer answer) {
        // A failure to store the favorite is logged and shown in a toast with the exception
        // message, instead of ending the activity.
        try {
            HistoryDatabase.getInstance(this).addFavorite(new HistoryEntry(answer.kanji, answer.reading, answer.meaning));
            Toast.makeText(this, getString(R.string.quiz_added_to_favorites, answer.kanji), Toast.LENGTH_SHORT).show();
        } catch (RuntimeException e) {
            Log.w(TAG, "adding favorite failed", e);
            Toast.makeText(this, getString(R.string.quiz_add_to_favorites_failed, e.getMessage()), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks run in order and the first match wins. A correct answer is labelled correct whatever
     * its attempt count, and a passed one is labelled passed. Otherwise an answer with, say, 3
     * attempts gets the correct-after label with 3, while one with a single attempt is labelled
     * wrong.
     */
    private String resultText(Answer answer) {
        if (answer.correct) {
            return getString(R.string.quiz_result_correct);
        } else if (answer.passed) {
            return getString(R.string.quiz_result_passed);
        } else if (answer.attempts > 1) {
            return getString(R.string.quiz_result_correct_after, answer.attempts);
        }
        return getString(R.string.quiz_result_wrong);
    }

    private class ResultsAdapter extends ArrayAdapter<Answer> {

        ResultsAdapter(List<Answer> answers) {
            super(QuizResults.this, R.layout.quiz_results_item, answers);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Recycled rows are reused as they come, and each text and colour below is set again
            // so nothing from the previous answer stays.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.quiz_results_item, parent, false);
            }
            Answer answer = getItem(position);
            TextView kanjiText = view.findViewById(R.id.kanjiText);
            kanjiText.setText(answer.kanji);
            // Only correct answers are green; passed and correct-after answers are red, like wrong
            // ones.
            kanjiText.setTextColor(answer.correct ? Color.rgb(0, 153, 0) : Color.rgb(204, 0, 0));
            ((TextView) view.findViewById(R.id.reading_text)).setText(answer.reading);
            ((TextView) view.findViewById(R.id.text)).setText(resultText(answer));
            return view;
        }
    }
}
