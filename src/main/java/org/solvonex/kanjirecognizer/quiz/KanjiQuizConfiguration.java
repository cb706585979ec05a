/*
 * Screen where the user sets up a kanji quiz. onCreate binds the views, fills the count and grade
 * spinners, and loads the grade codes. onResume restores the last saved choices from preferences.
 * On OK, the chosen grade is checked against the license; the choices are then packed into intent
 * extras for KanjiQuizActivity, and their positions are saved in the background. Cancel closes the
 * screen.
 */
package org.solvonex.kanjirecognizer.quiz;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.solvonex.recognizer.R;
import app.resources.ViewIds;

import java.util.Arrays;
import java.util.List;

import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.FeatureDialogs;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseManager;

public class KanjiQuizConfiguration extends ActionBarActivity implements View.OnClickListener {

    /**
     * Codes from quiz_grade_values, not display labels, that unlicensed users may still pick.
     */
    private static final List<String> freeGrades = Arrays.asList("1", "2", "N5");

    private RadioButton trainingModeButton;
    private Spinner numKanjiSpinner;
    private Spinner gradeSpinner;
    private CheckBox showMeaningCheckBox;
    private Spinner difficultySpinner;
    private Button okButton;
    private Button cancelButton;
    /**
     * Parallel to quiz_grade_labels, so a grade spinner position indexes both the visible label
     * and its code.
     */
    private String[] gradeValues;

    private void findViews() {
        trainingModeButton = findViewById(ViewIds.mode_training);
        numKanjiSpinner = findViewById(ViewIds.numKanjiSpinner);
        gradeSpinner = findViewById(ViewIds.gradeSpinner);
        showMeaningCheckBox = findViewById(ViewIds.showMeaningCb);
        difficultySpinner = findViewById(ViewIds.difficultySpinner);
        okButton = findViewById(ViewIds.okButton);
        // Both buttons route to onClick, which tells them apart by view id.
        okButton.setOnClickListener(this);
        cancelButton = findViewById(ViewIds.cancelButton);
        cancelButton.setOnClickListener(this);
    }

    private LicenseManager getLicenseManager() {
        return ((RecognizerApplication) getApplication()).getLicenseManager();
    }

    private void populateSpinners() {
        // The selected count text is parsed with Integer.parseInt in onClick, so every entry in
        // quiz_num_kanji_values must be a plain integer string.
        ArrayAdapter<CharSequence> numKanjiAdapter = ArrayAdapter.createFromResource(
                this, R.array.quiz_num_kanji_values, android.R.layout.simple_spinner_item);
        numKanjiAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        numKanjiSpinner.setAdapter(numKanjiAdapter);

        ArrayAdapter<CharSequence> gradeAdapter = ArrayAdapter.createFromResource(this,
                R.array.quiz_grade_labels, android.R.layout.simple_spinner_item);
        gradeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        gradeSpinner.setAdapter(gradeAdapter);
    }

    public void onClick(View view) {
        if (view.getId() == ViewIds.okButton) {
            // This maps the spinner position to its code; for example, position 0 gives
            // gradeValues[0].
            String grade = gradeValues[gradeSpinner.getSelectedItemPosition()];

            // An unlicensed user who picks a grade outside freeGrades sees the feature dialog, and
            // nothing is saved or started.
            if (!getLicenseManager().isLicensed(this) && !freeGrades.contains(grade)) {
                FeatureDialogs.createFeatureDialog(this, R.string.feature_full_quiz).show();
                return;
            }

            final Bundle parameters = new Bundle();
            boolean isTraining = trainingModeButton.isChecked();
            parameters.putBoolean("org.solvonex.kanjirecognizer.IS_TRAINING", isTraining);
            parameters.putInt("org.solvonex.kanjirecognizer.NUM_KANJI",
                    Integer.parseInt((String) numKanjiSpinner.getSelectedItem()));
            parameters.putString("org.solvonex.kanjirecognizer.GRADE", grade);
            String label = (String) gradeSpinner.getSelectedItem();
            // In training mode the localized training word is appended in parentheses after the
            // grade label.
            String gradeDescription = isTraining ? String.format("%s (%s)",
                    label,
                    getResources().getString(R.string.training)) : label;
            parameters.putString("org.solvonex.kanjirecognizer.GRADE_DESCRIPTION", gradeDescription);
            parameters.putBoolean("org.solvonex.kanjirecognizer.SHOW_MEANING", showMeaningCheckBox.isChecked());
            // KanjiQuizActivity must read back this exact key string.
            parameters.putInt("org.solvonex.kanjirecoghizer.QUIZ_DIFFICULTY", difficultySpinner.getSelectedItemPosition());
            Intent intent = new Intent(this, KanjiQuizActivity.class);
            intent.putExtras(parameters);
            // Preferences store spinner positions, not values, so onResume can restore them with
            // setSelection. The save runs off the main thread and does not hold up startActivity.
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    KanjiRecognizerPreferences.setQuizTraining(KanjiQuizConfiguration.this, trainingModeButton.isChecked());
                    KanjiRecognizerPreferences.setQuizNumKanji(KanjiQuizConfiguration.this, numKanjiSpinner.getSelectedItemPosition());
                    KanjiRecognizerPreferences.setQuizGrade(KanjiQuizConfiguration.this, gradeSpinner.getSelectedItemPosition());
                    KanjiRecognizerPreferences.setQuizDifficulty(KanjiQuizConfiguration.this, difficultySpinner.getSelectedItemPosition());
                    KanjiRecognizerPreferences.setQuizShowMeaning(KanjiQuizConfiguration.this, showMeaningCheckBox.isChecked());
                    return null;
                }
            }.execute();
            startActivity(intent);
        } else if (view.getId() == ViewIds.cancelButton) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kanji_quiz_configuration);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        findViews();
        populateSpinners();
        // This must run before any OK click, because onClick indexes this array.
        gradeValues = getResources().getStringArray(R.array.quiz_grade_values);
    }

    /**
     * Runs each time the screen returns, so saved preferences overwrite any selection made before
     * the user left.
     */
    public void onResume() {
        super.onResume();

        trainingModeButton.setChecked(KanjiRecognizerPreferences.getQuizTraining(this));
        numKanjiSpinner.setSelection(KanjiRecognizerPreferences.getQuizNumKanji(this));
        gradeSpinner.setSelection(KanjiRecognizerPreferences.getQuizGrade(this));
        difficultySpinner.setSelection(KanjiRecognizerPreferences.getQuizDifficulty(this));
        showMeaningCheckBox.setChecked(KanjiRecognizerPreferences.getShowMeaning(this));
    }
}
