/*
 * Tests the settings screen opened from the draw screen's menu, and how its choices reach the
 * drawing pad and the resource downloads. openSettings leaves the draw screen stopped behind
 * settings and keeps its controller in draw. A test can therefore change preferences, finish
 * settings, then restart and resume the same draw screen to see the effect. pick drives a
 * ListPreference through its dialog, and summary reads the text shown under a preference. Other
 * tests cover the shake gesture, deleting the downloaded resources, and switching to a model that
 * must be downloaded first.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import androidx.preference.ListPreference;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.KanjiDrawView;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.SettingsFragment;
import org.solvonex.recognizer.Stroke;

public class KanjiRecognizerPreferencesTest extends AppTestBase {
    /**
     * The app's resource folder on the test storage; tests clear it so they start with no
     * downloaded files.
     */
    private static final File DIR = new File(STORAGE, "kanjirecognizer");
    /**
     * A model that install() never puts on disk in these tests, so choosing it requires a
     * download.
     */
    private static final String ZH = "handwriting-zh_CN-full.model";

    /**
     * Controller of the draw screen, kept so a test can restart and resume it after the settings
     * screen closes.
     */
    private ActivityController<RecognizeKanjiActivity> draw;
    private KanjiRecognizerPreferences settings;
    private SettingsFragment fragment;

    /** Opens the draw screen with the default resources installed, then its settings from the menu. */
    private void openSettings() throws Exception {
        PreferencesBase.deleteRecursively(DIR);
        install("handwriting-ja-combined-full.model", "kanji.db");
        draw = Robolectric.buildActivity(RecognizeKanjiActivity.class).setup();
        draw.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
        settings = follow(draw.get(), KanjiRecognizerPreferences.class);
        // Pauses and stops the draw screen, as happens when settings cover it, so that
        // restart().resume() later runs its return path.
        draw.pause().stop();
        // Drops the queued start of the settings screen, so later follow calls only see starts
        // made after this point.
        shadowOf(app).clearNextStartedActivities();
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * The ListPreference's dialog only appears after the looper runs. The row is then clicked by
     * the index of the wanted value; for example, pick("pref_pen_size", "12") clicks the row whose
     * entry value is "12". The second idle lets the change and its summary take effect.
     */
    private void pick(String key, String value) {
        ListPreference p = fragment.findPreference(key);
        p.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, p.findIndexOfValue(value), 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String summary(String key) {
        return fragment.findPreference(key).getSummary().toString();
    }

    @Test
    public void drawingSettingsShowInSummariesAndOnDrawScreen() throws Exception {
        openSettings();
        // Before any change, the draw screen has no candidates gallery; the gallery found after
        // the restart comes from the pref_search_on_stroke click below.
        assertNull(draw.get().findViewById(R.id.candidates_gallery));
        pick("pref_pen_size", "12");
        pick("pref_candidates_size", "2");
        pick("pref_delete_stroke_on_shake", "2");
        fragment.findPreference("pref_pen_color").performClick();
        // The colour dialog's swatches are found by a tag holding the colour as a string; clicking
        // "#ffc62828" stores that colour, and the summary shows the same string.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag("#ffc62828").performClick();
        // A click flips pref_search_on_stroke; the gallery that exists after the restart shows
        // that it ended up on.
        fragment.findPreference("pref_search_on_stroke").performClick();
        assertEquals(Arrays.asList("Very thick", "Large", "Clear the drawing", "#ffc62828"), Arrays.asList(
                summary("pref_pen_size"), summary("pref_candidates_size"),
                summary("pref_delete_stroke_on_shake"), summary("pref_pen_color")));

        settings.finish();
        // Restarting and resuming the kept draw screen makes it apply the new settings; the pad's
        // private fields are then checked through reflection.
        draw.restart().resume();
        KanjiDrawView view = draw.get().findViewById(R.id.kanji_draw_view);
        assertEquals(0xffc62828, (int) ReflectionHelpers.getField(view, "strokeColor"));
        float density = app.getResources().getDisplayMetrics().density;
        // The pen size is in dp: "12" becomes 12 × density pixels, for example 24 at a density of
        // 2.
        assertEquals(12 * density, ((Paint) ReflectionHelpers.getField(view, "strokePaint")).getStrokeWidth(), 0.01);
        View gallery = draw.get().findViewById(R.id.candidates_gallery);
        // Candidates size "2", whose summary reads "Large", maps to the large minimum-height
        // dimension of the gallery.
        assertEquals((int) app.getResources().getDimension(R.dimen.candidates_min_height_large), gallery.getMinimumHeight());
    }

    @Test
    public void shakeRemovesLastStrokeOrClears() throws Exception {
        install("handwriting-ja-combined-full.model", "kanji.db");
        // Adds an accelerometer to the shadow sensor manager before the activity is set up, so
        // listeners registered by the draw screen receive the events sent below.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        RecognizeKanjiActivity a = Robolectric.buildActivity(RecognizeKanjiActivity.class).setup().get();
        KanjiDrawView view = a.findViewById(R.id.kanji_draw_view);
        // Three empty strokes on the pad; the first pass should leave 2 and the second 0.
        view.setStrokes(Arrays.asList(new Stroke(), new Stroke(), new Stroke()));
        // Both actions run on the same pad: "1" removes the last stroke (3 to 2), then "2" clears
        // what is left (2 to 0).
        for (String action : new String[] {"1", "2"}) {
            PreferencesBase.getPreferencesEditor(app).putString("pref_delete_stroke_on_shake", action).commit();
            // Each shake is a z reading near rest at 9.81, a spike to 25, and a return to 9.81.
            for (float g : new float[] {9.81f, 25f, 9.81f}) {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                        .setSensor(accelerometer).setValues(new float[] {0, 0, g}).build());
            }
            assertEquals(action.equals("1") ? 2 : 0, view.getStrokes().size());
        }
    }

    @Test
    public void deleteResourcesEmptiesStorageAndNextStartDownloads() throws Exception {
        openSettings();
        // Confirming with the positive button deletes the files and finishes the settings screen;
        // the wait covers that work.
        fragment.findPreference("pref_delete_resources").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(settings::isFinishing);
        assertEquals(0, DIR.list().length);
        // With the folder empty, returning to the draw screen starts KrResourceDownloader.
        draw.restart().resume();
        follow(draw.get(), KrResourceDownloader.class);
    }

    /** Too little free space shows the space dialog; with room the model is downloaded and chosen. */
    @Test
    public void modelNotOnDiskIsDownloadedWhenItFits() throws Exception {
        openSettings();
        // Registers 10 free and available blocks out of 1000 for the storage. Picking the model
        // then shows the not-enough-space dialog and starts nothing.
        ShadowStatFs.registerStats(STORAGE, 1000, 10, 10);
        pick("pref_kr_model", ZH);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.not_enough_space_title), shadowOf(dialog).getTitle().toString());
        assertNull(shadowOf(settings).getNextStartedActivity());

        // With 100000 free blocks, the same pick starts KrResourceDownloader instead, asking for
        // the model by its file name.
        ShadowStatFs.registerStats(STORAGE, 100000, 100000, 100000);
        pick("pref_kr_model", ZH);
        KrResourceDownloader downloader = follow(settings, KrResourceDownloader.class);
        assertEquals(ZH, downloader.getIntent().getStringExtra(KrResourceDownloader.EXTRA_NEEDED_RESOURCES));
        downloader.findViewById(R.id.downloadButton).performClick();
        // Only after the downloader finishes is the model both on disk and the chosen one.
        idleUntil(downloader::isFinishing);
        assertTrue(new File(DIR, ZH).exists());
        assertEquals(ZH, KanjiRecognizerPreferences.getModelName(app));
        settings.finish();
        draw.restart().resume();
        // After it resumes, the draw screen's title names the language of the chosen model.
        assertEquals("Chinese (simplified)", draw.get().getTitle().toString());
    }
}
