/*
 * Runs a handwriting quiz screen. The quiz comes either from intent extras, which pick a kanji
 * pool by difficulty and a stroke-order source, or from a serialized quiz in the saved state. A
 * Zinnia recognizer model is opened on a background task. Each question shows a reading, and the
 * meaning if requested. The drawn strokes are classified off the main thread and the result goes
 * to the quiz. The quiz state decides the sound, the draw-view lock and, after a short delay,
 * whether the same question stays (training mode after a wrong answer) or the quiz advances. When
 * advance returns null, the quiz is handed to the results screen and the activity finishes.
 */
package org.solvonex.kanjirecognizer.quiz;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;

import org.solvonex.recognizer.R;
import app.resources.SoundIds;
import app.resources.ViewIds;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import org.acra.ACRA;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.kanjirecognizer.sod.HttpStrokeOrderSource;
import org.solvonex.kanjirecognizer.sod.StrokeDataSource;
import org.solvonex.kanjirecognizer.sod.StrokeOrderDatabase;
import org.solvonex.recognizer.ActionBarActivity;
import org.solvonex.recognizer.AdManager;
import org.solvonex.recognizer.FeatureDialogs;
import org.solvonex.recognizer.HandwrittenCharacter;
import org.solvonex.recognizer.KanjiDrawView;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.Stroke;
import org.solvonex.recognizer.billing.LicenseManager;
import org.solvonex.recognizer.engine.ZinniaRecognizer;
import org.solvonex.recognizer.history.HistoryDatabase;
import org.solvonex.recognizer.quiz.AllKanjiPool;
import org.solvonex.recognizer.quiz.KanjiPool;
import org.solvonex.recognizer.quiz.QuizQuestion;
import org.solvonex.recognizer.quiz.QuizQuestion.Answer;
import org.solvonex.recognizer.quiz.QuizResults;
import org.solvonex.recognizer.sod.StrokeOrderParser;
import org.solvonex.recognizer.sod.StrokeOrderView;
import org.solvonex.recognizer.uitl.Pair;
import org.solvonex.recognizer.uitl.TextViewUtils;

/**
 * Handles clicks on the four quiz buttons and callbacks from the ads library's listener; a second,
 * separate listener for the other ads library is held in adCallback.
 */
public class KanjiQuizActivity extends ActionBarActivity implements View.OnClickListener, AdListener {
    private ZinniaRecognizer recognizer;

    private Button recognizeButton;

    private Button removeLastStrokeButton;

    private Button clearCanvasButton;

    private Button passButton;

    private KanjiDrawView drawView;

    private StrokeOrderView strokeOrderView;

    private TextView numCorrectText;

    private TextView quizProgressText;

    private TextView readingText;

    private TextView meaningText;

    /**
     * Central state shared by the UI, the background tasks and the delayed runnables. It is built
     * in loadQuizSettings or restored from the saved bundle, written back in onSaveInstanceState,
     * and passed to QuizResults at the end.
     */
    private QuizQuestion quiz;

    /**
     * Must be set before findViews runs, because findViews hides the meaning view when this is
     * false.
     */
    private boolean showMeaning;

    /**
     * Must be set before findViews so that the stroke-order overlay is configured and shown.
     */
    private boolean trainingMode = false;

    /**
     * Set by loadNextQuestion and advanceQuestion; the delayed runnable in updateStrokeOrderView
     * reads it when it runs, not when it is posted.
     */
    private Answer currentQuestion;

    private ProgressDialog progressDialog;

    private MediaPlayer correctSound;

    private MediaPlayer wrongSound;

    /**
     * Built in the field initializer with no looper argument, so it binds to the thread that
     * constructs the activity, and posted runnables run on that thread.
     */
    private Handler handler = new Handler();

    private static final String TAG = KanjiQuizActivity.class.getSimpleName();

    /**
     * Keeps the stroke-order failure toast to once per activity instance, however many questions
     * lack stroke data.
     */
    private boolean errorToastShown = false;

    private AdManager adHelper;

    /**
     * The field is cleared only when a showing dialog was dismissed. Any throwable from dismissal
     * is logged instead of thrown, so the caller's onPostExecute continues.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Throwable e) {
            Log.w(TAG, "error dismissing progress dialog", e);
        }
    }

    /**
     * Needs setContentView to have run first, because every findViewById depends on the inflated
     * layout.
     */
    private void findViews() {
        numCorrectText = findViewById(ViewIds.num_correct_text);
        quizProgressText = findViewById(ViewIds.quiz_progress_text);

        readingText = findViewById(ViewIds.reading_text);
        TextViewUtils.setupTextView(readingText);

        meaningText = findViewById(ViewIds.meaning_text);
        if (!showMeaning) {
            meaningText.setVisibility(View.GONE);
        }

        drawView = findViewById(ViewIds.kanji_draw_view);
        setupDrawView();

        strokeOrderView = findViewById(ViewIds.sod_draw_view);
        // In training mode the stroke-order view becomes a translucent annotated guide drawn with
        // a width of 18 under the user's drawing.
        if (trainingMode) {
            strokeOrderView.setAnnotated(true);
            strokeOrderView.setStrokeColor(getResources().getColor(R.color.transparent_grey));
            strokeOrderView.setStrokeWidth(18);
            strokeOrderView.setVisibility(View.VISIBLE);
        }

        // Runs only after drawView and strokeOrderView are assigned, because it sets the
        // annotation size on both.
        setAnnotationTextSize();

        recognizeButton = findViewById(ViewIds.recognize_button);
        recognizeButton.setOnClickListener(this);

        removeLastStrokeButton = findViewById(ViewIds.remove_last_stroke_button);
        removeLastStrokeButton.setOnClickListener(this);

        clearCanvasButton = findViewById(ViewIds.clear_canvas_button);
        clearCanvasButton.setOnClickListener(this);

        passButton = findViewById(ViewIds.pass_button);
        passButton.setOnClickListener(this);
    }

    private File getModelDirectory() {
        return KanjiRecognizerPreferences.getStorageDirectory(this);
    }

    private String getSelectedModel() {
        return KanjiRecognizerPreferences.getModelName(this);
    }

    /**
     * Opening the model happens once; later calls return early while a recognizer exists. Both
     * onCreate paths call this from doInBackground, off the main thread.
     */
    private void initRecognizer() {
        if (recognizer != null) {
            return;
        }

        String model = modelPath();

        recognizer = new ZinniaRecognizer();
        Log.d(TAG, "model " + model);
        recognizer.open(model);
    }

    /**
     * Assumes the launching intent carries extras, because bundle is used without a null check.
     */
    private void loadQuizSettings() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        int numKanji = bundle.getInt("org.solvonex.kanjirecognizer.NUM_KANJI");
        String grade = bundle.getString("org.solvonex.kanjirecognizer.GRADE");
        String gradeDescription = bundle.getString("org.solvonex.kanjirecognizer.GRADE_DESCRIPTION");
        showMeaning = bundle.getBoolean("org.solvonex.kanjirecognizer.SHOW_MEANING");
        int difficulty = bundle.getInt("org.solvonex.kanjirecoghizer.QUIZ_DIFFICULTY");

        trainingMode = bundle.getBoolean("org.solvonex.kanjirecognizer.IS_TRAINING");

        KanjiDatabase kanjiDb = KanjiDatabase.getInstance(this);
        HistoryDatabase historyDb = HistoryDatabase.getInstance(this);
        LicenseManager licenseManager = RecognizerApplication.getInstance().getLicenseManager();
        StrokeDataSource sod = null;
        // The local stroke-order database is used only when the preference is on, the database is
        // installed and the app is licensed; failing any of these selects the HTTP source.
        if (KanjiRecognizerPreferences.getUseSodDb(this) && StrokeOrderDatabase.isDatabaseInstalled(this) && licenseManager.isLicensed(this)) {
            sod = StrokeOrderDatabase.getInstance(this);
        } else {
            sod = HttpStrokeOrderSource.getInstance();
        }

        // Difficulty 0 uses every kanji, 1 the easy pool and 2 the hard pool. Any other value
        // throws, which aborts onCreate before the views are found.
        switch (difficulty) {
        case 0:
            quiz = new KanjiQuizBuilder(new AllKanjiPool(), kanjiDb, historyDb, sod);
            break;
        case 1:
            quiz = new KanjiQuizBuilder(KanjiPool.easy(), kanjiDb, historyDb, sod);
            break;
        case 2:
            quiz = new KanjiQuizBuilder(KanjiPool.hard(), kanjiDb, historyDb, sod);
            break;
        default:
            throw new IllegalArgumentException("Unkown quiz difficulty: " + difficulty);
        }

        quiz.setNumKanji(numKanji);
        quiz.setGrade(grade);
        quiz.setGradeDescription(gradeDescription);
        quiz.setTraining(trainingMode);

        Log.d(TAG, String.format("Quiz settings: numKanji: %d, grade/level: %s, difficulty: %d", numKanji, grade, difficulty));
    }

    private String modelPath() {
        File modelDir = getModelDirectory();
        return new File(modelDir, getSelectedModel()).getAbsolutePath();
    }

    /**
     * Asks the quiz to choose the question and then shows its texts and stroke order.
     */
    private void loadNextQuestion() {
        currentQuestion = quiz.pickQuestion();

        readingText.setText(currentQuestion.reading);
        if (showMeaning) {
            meaningText.setText(currentQuestion.meaning);
        }
        updateStrokeOrderView();
    }

    /**
     * A null from quiz.advance marks the end. The end text is shown, QuizResults receives the
     * serializable quiz and this activity finishes.
     */
    private void advanceQuestion() {
        Answer nextQuestion = quiz.advance();
        if (nextQuestion != null) {
            currentQuestion = nextQuestion;

            readingText.setText(currentQuestion.reading);
            if (showMeaning) {
                meaningText.setText(currentQuestion.meaning);
            }

            updateStrokeOrderView();
        } else {
            showEndOfQuiz();
            Intent intent = new Intent(this, QuizResults.class);
            intent.putExtra(QuizResults.EXTRA_QUIZ, quiz);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Used only after a restore. The title and button states are refreshed, and finishIfDone
     * either ends the quiz or shows the current question again.
     */
    private void showQuizTitle() {
        Resources res = getResources();
        setTitle(res.getString(R.string.kanji_quiz_title, quiz.getGradeLabel()));
        updateButtonsForQuiz();
        finishIfDone();
    }

    @SuppressLint("DefaultLocale")
    private void updateProgressTexts() {
        // For example, 3 correct answers in a 10-kanji quiz shows "3/10". The question index is
        // 0-based, so an index of 4 shows "5/10".
        String numCorrect = String.format("%d/%d", quiz.getNumCorrect(), quiz.getNumKanji());
        numCorrectText.setText(numCorrect);

        String questionProgress = String.format("%d/%d", quiz.getQuestionIndex() + 1, quiz.getNumKanji());
        quizProgressText.setText(questionProgress);
    }

    private void showEndOfQuiz() {
        drawView.reset();
        readingText.setText(R.string.end_of_quiz);
        if (showMeaning) {
            meaningText.setText("");
        }
    }

    /**
     * With no strokes drawn, nothing is sent to the recognizer and the buttons stay as they are.
     * The stroke list is captured as final so that the background task classifies exactly the
     * strokes present at the click.
     */
    private void recognizeCharacter() {
        final List<Stroke> strokes = drawView.getStrokes();
        if (strokes == null || strokes.isEmpty()) {
            return;
        }

        // onPreExecute disables all buttons on the UI thread before recognition starts, so no
        // second recognition or pass can start until the outcome is handled.
        new AsyncTask<Void, Void, HandwrittenCharacter>() {
            Throwable error;

            @Override
            protected HandwrittenCharacter doInBackground(Void... params) {
                try {
                    return recognizeWithZinnia(strokes);
                } catch (Throwable e) {
                    error = e;
                    return null;
                }
            }

            @Override
            protected void onPreExecute() {
                setButtonsEnabled(false);
                setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(HandwrittenCharacter result) {
                setSupportProgressBarIndeterminateVisibility(false);
                // On a null result the buttons are re-enabled at once. On success they stay
                // disabled until the runnable posted by showAnswerFeedback re-enables them.
                if (result == null) {
                    // With no candidates there is no error to tell of.
                    Toast.makeText(
                            KanjiQuizActivity.this,
                            getResources().getString(R.string.hkr_failed, error == null ? "" : error.getMessage()),
                            Toast.LENGTH_SHORT).show();
                    setButtonsEnabled(true);
                    return;
                }

                try {
                    quiz.submitAnswer(result);
                    proceedAfterAnswer();
                } catch (NullPointerException e) {
                    if (quiz == null) {
                        ACRA.getErrorReporter().putCustomData("NPE", "quiz == null");
                    }
                    throw e;
                }
            }
        }.execute();
    }

    /**
     * Records a pass by submitting a null answer. showAnswerFeedback(true) then resets the canvas
     * and advances with no delay, and the buttons come back immediately as well as in that
     * runnable.
     */
    private void skipQuestion() {
        setButtonsEnabled(false);
        quiz.submitAnswer(null);
        showAnswerFeedback(true);
        setButtonsEnabled(true);
    }

    /**
     * Converts 12 sp to pixels with the display's scaledDensity; for example, a scaledDensity of
     * 2.0 gives 24 px for both the draw view and the stroke-order view.
     */
    private void setAnnotationTextSize() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        float textSizeSp = 12.0f;
        float textSize = textSizeSp * displayMetrics.scaledDensity;
        drawView.setAnnotationSize(textSize);
        if (strokeOrderView != null) {
            strokeOrderView.setAnnotationSize(textSize);
        }
    }

    /**
     * Applies the user's annotation, colour and stroke-width preferences; onQuizReady later
     * overrides the annotation flag when training mode is on.
     */
    private void setupDrawView() {
        drawView.setAnnotateStrokes(isAnnotateStrokes());
        drawView.setAnnotationColor(PreferencesBase.getAnnotationColor(this));
        drawView.setStrokeColor(PreferencesBase.getPenColor(this));
        drawView.setStrokeWidth(PreferencesBase.getStrokeWidth(this));
    }

    /**
     * Reapplies the stroke-order overlay for the current question after a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        updateStrokeOrderView();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Window features must be requested before super.onCreate and setContentView, or the
        // progress indicator used during recognition cannot be shown.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(icicle);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.draw_quiz);

        setSupportProgressBarIndeterminateVisibility(false);

        getSupportActionBar().setHomeButtonEnabled(true);

        adHelper = new AdManager(this, adCallback, ViewIds.draw_layout, ViewIds.ad);

        // Restore path: the serialized quiz and both flags come from the bundle, so the intent
        // extras and quiz.loadQuestions are skipped; only the recognizer is opened again before
        // showQuizTitle.
        if (icicle != null) {
            Serializable savedQuiz = icicle.getSerializable("org.example.kanjirecoghizer.QUIZ");
            if (savedQuiz != null) {
                quiz = (QuizQuestion) savedQuiz;
                showMeaning = icicle.getBoolean("org.example.kanjirecognizer.SHOW_MEANING");
                trainingMode = icicle.getBoolean("org.example.kanjirecognizer.IS_TRAINING");
                findViews();
                new AsyncTask<Void, Void, Boolean>() {
                    Throwable error;

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        try {
                            initRecognizer();
                            return true;
                        } catch (Throwable e) {
                            error = e;
                            return false;
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        setSupportProgressBarIndeterminateVisibility(true);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        setSupportProgressBarIndeterminateVisibility(false);
                        // On failure the title and question are never shown, so the user sees only
                        // the toast.
                        if (!result) {
                            Toast.makeText(
                                    KanjiQuizActivity.this,
                                    getResources().getString(R.string.failed_to_read_model, error.getMessage()),
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }

                        showQuizTitle();
                    }
                }.execute();

                return;
            }
        }

        // Fresh start: the settings must be loaded before findViews, which reads showMeaning and
        // trainingMode.
        loadQuizSettings();

        findViews();

        // Opens the model and loads the questions together in the background behind a progress
        // dialog; either failure returns false with the throwable stored in error.
        new AsyncTask<Void, Void, Boolean>() {
            Throwable error;

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    initRecognizer();
                    quiz.loadQuestions();
                    return true;
                } catch (Throwable e) {
                    error = e;
                    return false;
                }
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog(R.string.generating_quiz);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                dismissProgressDialog();
                if (!result) {
                    Resources res = getResources();
                    Toast.makeText(KanjiQuizActivity.this, res.getString(R.string.error_generating_quiz, error.getMessage()), Toast.LENGTH_SHORT)
                            .show();
                    return;
                }

                // Zero kanji after loading means no questions could be built; the user gets a
                // toast about too few favorites and the activity closes.
                if (quiz.getNumKanji() == 0) {
                    Toast.makeText(KanjiQuizActivity.this, R.string.not_enough_favorites_for_quiz, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                onQuizReady();
            }
        }.execute();
    }

    /**
     * Uses the answer-feedback path to show the first question: proceedAfterAnswer ends in the
     * runnable that calls advanceQuestion and updateProgressTexts. Stroke annotation is turned off
     * in training mode whatever the preference says.
     */
    private void onQuizReady() {
        Resources res = getResources();
        setTitle(res.getString(R.string.kanji_quiz_title, quiz.getGradeLabel()));
        recognizeButton.setEnabled(true);
        drawView.setAnnotateStrokes(!trainingMode);
        proceedAfterAnswer();

        if (trainingMode) {
            FeatureDialogs.showTip(this, "training_mode_tip", R.string.training_mode_tip);
        }
    }

    /**
     * Leaves the pass button alone and only toggles the recognize, undo and clear buttons. Called
     * from onResume, where quiz has already been set in onCreate.
     */
    private void updateButtonsForQuiz() {
        boolean enabled = !quiz.isDone();

        recognizeButton.setEnabled(enabled);
        removeLastStrokeButton.setEnabled(enabled);
        clearCanvasButton.setEnabled(enabled);
    }

    /**
     * Annotation defaults to on when the preference has never been set.
     */
    protected boolean isAnnotateStrokes() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        return preferences.getBoolean("pref_kr_annotate", true);
    }

    @Override
    public void onAdCollapsed(Ad ad) {

    }

    @Override
    public void onAdDismissed(Ad ad) {

    }

    @Override
    public void onAdExpanded(Ad ad) {

    }

    /**
     * The ad area is hidden when loading fails and shown again on a later onAdLoaded.
     */
    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        adHelper.hideAd();
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        adHelper.showAd();
    }

    /**
     * Dispatches by view id, because this activity is the single listener for all four buttons.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == ViewIds.recognize_button) {
            recognizeCharacter();
        } else if (v.getId() == ViewIds.remove_last_stroke_button) {
            drawView.removeLastStroke();
        } else if (v.getId() == ViewIds.clear_canvas_button) {
            drawView.clear();
        } else if (v.getId() == ViewIds.pass_button) {
            skipQuestion();
        }
    }

    /**
     * Built as a field initializer, before onCreate assigns adHelper; adHelper is read only when
     * the callback fires.
     */
    private com.google.android.gms.ads.AdListener adCallback = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            adHelper.showAd();
        }
    };

    /**
     * The recognizer is released only if a background task created it. Sounds are released here
     * too, because onStop may already have done so and releaseSounds skips null players.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recognizer != null) {
            recognizer.dispose();
        }

        if (adHelper != null) {
            adHelper.destroy();
        }

        releaseSounds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHelper.resume();
        updateButtonsForQuiz();
    }

    /**
     * These keys are the same ones read in onCreate's restore path; a change here must be matched
     * there.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("org.example.kanjirecoghizer.QUIZ", quiz);
        outState.putBoolean("org.example.kanjirecognizer.SHOW_MEANING", showMeaning);
        outState.putBoolean("org.example.kanjirecognizer.IS_TRAINING", trainingMode);
    }

    /**
     * Sound players are created in onStart and released in onStop, so playFeedbackSound plays
     * only while the activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        correctSound = MediaPlayer.create(this, SoundIds.bell);
        wrongSound = MediaPlayer.create(this, SoundIds.buzz);
    }

    /**
     * Releasing in onStop pairs with creation in onStart, so each start/stop cycle makes and frees
     * its own players.
     */
    @Override
    protected void onStop() {
        super.onStop();
        releaseSounds();
    }

    /**
     * Sends the strokes to Zinnia using the draw view's size as the canvas. Each point is
     * truncated to int and tagged with its stroke's 0-based index, so three strokes are sent as
     * indices 0, 1 and 2, and a point at (12.7, 30.2) becomes (12, 30). It asks classify for 10
     * results; a null array gives a null character, and anything else is wrapped with the strokes
     * and the suggestions.
     */
    protected HandwrittenCharacter recognizeWithZinnia(List<Stroke> strokes) {
        recognizer.startCharacter(drawView.getWidth(), drawView.getHeight());

        int strokeIndex = 0;
        for (Stroke next : strokes) {
            List<PointF> points = next.getPoints();
            for (PointF point : points) {
                int x = (int) point.x;
                int y = (int) point.y;

                recognizer.addPoint(strokeIndex, x, y);
            }

            strokeIndex++;
        }

        String[] results = recognizer.classify(10);

        if (results != null) {
            HandwrittenCharacter character = new HandwrittenCharacter(drawView.getWidth(), drawView.getHeight());
            character.addStrokes(strokes);
            character.setSuggestions(results);
            Log.d(TAG, "Got result using " + recognizer.getName());
            return character;
        }

        return null;
    }

    /**
     * Input is enabled and the drawing unlocked together, or input is disabled and the drawing
     * locked, followed by a redraw.
     */
    private void setDrawViewEnabled(boolean enabled) {
        drawView.setInputEnabled(enabled);
        drawView.setDrawingLocked(!enabled);
        drawView.invalidate();
    }

    /**
     * The quiz-sounds preference is checked on every call, so turning it off takes effect on the
     * next answer.
     */
    private void playFeedbackSound(boolean correct) {
        boolean playSound = KanjiRecognizerPreferences.getQuizSounds(this);

        if (!playSound) {
            return;
        }

        // A player is null while the activity is stopped, or when it could not be made.
        if (correct) {
            if (correctSound != null) {
                correctSound.start();
            }
        } else if (wrongSound != null) {
            wrongSound.start();
        }
    }

    /**
     * Each player is set to null after release, so a repeated call does nothing and
     * playFeedbackSound skips the missing player.
     */
    private void releaseSounds() {
        if (correctSound != null) {
            correctSound.release();
            correctSound = null;
        }

        if (wrongSound != null) {
            wrongSound.release();
            wrongSound = null;
        }
    }

    /**
     * No dialog is created once the activity is finishing, so the field stays as it was and
     * dismissProgressDialog has nothing to dismiss.
     */
    private void showProgressDialog(String message) {
        if (!isFinishing()) {
            progressDialog = ProgressDialog.show(this, "", message, true);
        }
    }

    private void showProgressDialog(int progressStringId) {
        Resources resources = getResources();
        showProgressDialog(resources.getString(progressStringId));
    }

    private void setButtonsEnabled(boolean enabled) {
        recognizeButton.setEnabled(enabled);
        removeLastStrokeButton.setEnabled(enabled);
        clearCanvasButton.setEnabled(enabled);
        passButton.setEnabled(enabled);
    }

    /**
     * A finished quiz shows the end text and closes this activity without opening QuizResults;
     * otherwise the current question and the counters are displayed.
     */
    private void finishIfDone() {
        if (quiz.isDone()) {
            showEndOfQuiz();
            finish();
        } else {
            loadNextQuestion();
            updateProgressTexts();
        }

    }

    private void proceedAfterAnswer() {
        showAnswerFeedback(false);
    }

    /**
     * A real answer sets the draw-view lock from its correctness and plays the matching sound. A
     * skip or a missing last answer resets the canvas and counts as not correct. For example, a
     * wrong answer in training mode clears the canvas after 500 ms and keeps the same question,
     * while a correct answer advances after 500 ms.
     */
    private void showAnswerFeedback(boolean skipped) {
        boolean isCorrect = false;
        Pair<HandwrittenCharacter, Boolean> lastAnswer = quiz.getLastAnswer();

        if (lastAnswer != null && !skipped) {
            isCorrect = lastAnswer.getSecond();
            setDrawViewEnabled(isCorrect);
            playFeedbackSound(isCorrect);
        } else {
            drawView.reset();
        }

        // The 500 ms pause applies only to an answer that was not skipped and only when
        // getQuestionIndex() is at least 0; in every other case the delay is 0.
        final int delay = quiz.getQuestionIndex() + 1 > 0 && !skipped ? 500 : 0;

        // in training mode a wrong answer keeps the current kanji so it can be drawn again
        if (trainingMode && !isCorrect && !skipped && quiz.hasCurrentQuestion()) {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    drawView.clear();
                    setButtonsEnabled(true);
                }
            }, delay);
        } else {
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    drawView.clear();
                    advanceQuestion();
                    updateProgressTexts();
                    setButtonsEnabled(true);
                }
            }, delay);
        }
    }

    /**
     * Does nothing outside training mode or when the quiz has no current question. Missing stroke
     * data clears the overlay and shows the failure toast at most once.
     */
    private void updateStrokeOrderView() {
        if (!quiz.hasCurrentQuestion()) {
            return;
        }

        if (trainingMode) {
            drawView.setHighlightColor(Color.RED);
            if (currentQuestion != null && currentQuestion.strokeData != null) {
                strokeOrderView.clear();
                // The stroke data is parsed and drawn 100 ms after the overlay is cleared, using
                // whatever currentQuestion holds when the runnable runs.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        strokeOrderView.setStrokes(StrokeOrderParser.parse(currentQuestion.strokeData));
                    }
                }, 100);
            } else {
                strokeOrderView.clear();
                if (!errorToastShown) {
                    Toast.makeText(this, R.string.quiz_getting_sod_data_failed, Toast.LENGTH_SHORT).show();
                    errorToastShown = true;
                }
            }
        }
    }
}
