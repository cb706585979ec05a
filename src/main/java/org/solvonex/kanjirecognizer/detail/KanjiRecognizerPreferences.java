/*
 * Offers static typed getters and setters over the app's shared preferences for the kanji
 * recognizer, each reading one key through the base class's prefs(context) with a fixed default.
 * It also supplies the kanji-specific parts of the base settings screen: the fragment to show, the
 * downloader activity, the default model and the model directory. The quiz settings store spinner
 * positions, not values, so what a saved number means depends on the order of the spinner items.
 * promptSodDbDownload looks up the stroke order database's size in the resource manager, shows a
 * yes/no dialog and passes the download to startDownloader only on yes.
 */
package org.solvonex.kanjirecognizer.detail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.text.format.Formatter;

import java.io.File;

import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.SettingsFragment;

/**
 * Settings of the kanji recognizer: hosts KanjiPreferencesFragment and holds the kanji-specific
 * settings (storage directory, model, stroke order database, speech, quiz).
 */
public class KanjiRecognizerPreferences extends PreferencesBase {
    /**
     * Serves both as the fallback of getModelName and as getDefaultModel, so a user who never
     * picked a model gets this file name.
     */
    public static final String DEFAULT_MODEL = "handwriting-ja-combined-full.model";
    public static final String STROKE_ORDER_DB = "stroke-order.db";

    public static final String PREF_KR_MODEL = "pref_kr_model";
    public static final String PREF_USE_SOD_DB = "pref_use_sod_db";
    public static final String PREF_WANTS_TTS = "pref_wants_tts";
    public static final String PREF_QUIZ_SOUNDS = "pref_quiz_sounds";
    private static final String PREF_QUIZ_TRAINING = "pref_quiz_training";
    private static final String PREF_QUIZ_NUM_KANJI = "pref_quiz_num_kanji";
    private static final String PREF_QUIZ_GRADE = "pref_quiz_grade";
    private static final String PREF_QUIZ_DIFFICULTY = "pref_quiz_difficulty";
    private static final String PREF_QUIZ_SHOW_MEANING = "pref_quiz_show_meaning";

    /**
     * Downloaded models and the stroke order database are written into this folder, and
     * getModelDirectory returns its absolute path.
     */
    public static File getStorageDirectory(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "kanjirecognizer");
    }

    public static String getModelName(Context context) {
        return prefs(context).getString(PREF_KR_MODEL, DEFAULT_MODEL);
    }

    /**
     * Off by default, so stroke order comes from the server until the setting is turned on.
     */
    public static boolean getUseSodDb(Context context) {
        return prefs(context).getBoolean(PREF_USE_SOD_DB, false);
    }

    public static boolean getWantsTts(Context context) {
        // Speech and quiz sounds default to on, unlike the other boolean settings here.
        return prefs(context).getBoolean(PREF_WANTS_TTS, true);
    }

    public static boolean getQuizSounds(Context context) {
        return prefs(context).getBoolean(PREF_QUIZ_SOUNDS, true);
    }

    public static boolean getQuizTraining(Context context) {
        return prefs(context).getBoolean(PREF_QUIZ_TRAINING, false);
    }

    public static void setQuizTraining(Context context, boolean training) {
        // commit() writes to disk synchronously on the calling thread and returns only when the
        // write is done.
        prefs(context).edit().putBoolean(PREF_QUIZ_TRAINING, training).commit();
    }

    /** Position in the number-of-kanji spinner. */
    public static int getQuizNumKanji(Context context) {
        // 0 selects the first spinner item. Reordering the spinner's items changes what an already
        // saved position refers to.
        return prefs(context).getInt(PREF_QUIZ_NUM_KANJI, 0);
    }

    public static void setQuizNumKanji(Context context, int position) {
        prefs(context).edit().putInt(PREF_QUIZ_NUM_KANJI, position).commit();
    }

    /** Position in the grade spinner. */
    public static int getQuizGrade(Context context) {
        return prefs(context).getInt(PREF_QUIZ_GRADE, 0);
    }

    public static void setQuizGrade(Context context, int position) {
        prefs(context).edit().putInt(PREF_QUIZ_GRADE, position).commit();
    }

    /** Position in the difficulty spinner. */
    public static int getQuizDifficulty(Context context) {
        return prefs(context).getInt(PREF_QUIZ_DIFFICULTY, 0);
    }

    public static void setQuizDifficulty(Context context, int position) {
        prefs(context).edit().putInt(PREF_QUIZ_DIFFICULTY, position).commit();
    }

    public static boolean getShowMeaning(Context context) {
        return prefs(context).getBoolean(PREF_QUIZ_SHOW_MEANING, false);
    }

    public static void setQuizShowMeaning(Context context, boolean show) {
        prefs(context).edit().putBoolean(PREF_QUIZ_SHOW_MEANING, show).commit();
    }

    @Override
    protected SettingsFragment createSettingsFragment() {
        return new KanjiPreferencesFragment();
    }

    @Override
    protected Class<?> getResourceDownloader() {
        return KrResourceDownloader.class;
    }

    @Override
    public String getDefaultModel() {
        return DEFAULT_MODEL;
    }

    @Override
    public String getModelDirectory() {
        return getStorageDirectory(this).getAbsolutePath();
    }

    /**
     * Asks whether to download stroke-order.db and starts the downloader for it. The downloader
     * turns pref_use_sod_db on when the file is in place.
     */
    public void promptSodDbDownload() {
        // The resource's byte count becomes a short, human-readable size string, which is then
        // placed in the dialog message.
        String size = Formatter.formatFileSize(this, getResourceManager().getResource(STROKE_ORDER_DB).getSize());
        // The same text is handed to the downloader, so its screen repeats what the user agreed
        // to.
        final String message = getString(R.string.sod_db_download_message, size);
        new AlertDialog.Builder(this)
                .setTitle(R.string.sod_db_download_title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs only for the positive button. The negative button has a null
                        // listener and just dismisses the dialog.
                        startDownloader(STROKE_ORDER_DB, message);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }
}
