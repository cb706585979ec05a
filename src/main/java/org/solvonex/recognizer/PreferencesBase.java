package org.solvonex.recognizer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import androidx.appcompat.app.ActionBar;

import java.io.File;
import java.util.Arrays;

/**
 * Settings screen base: hosts the app's SettingsFragment, starts resource downloads for it, and
 * reads the settings for the draw screen.
 */
public abstract class PreferencesBase extends ActionBarActivity {
    private static final String TAG = PreferencesBase.class.getSimpleName();

    public static final String PREF_SEARCH_ON_STROKE = "pref_search_on_stroke";
    public static final String PREF_CANDIDATES_SIZE = "pref_candidates_size";
    public static final String PREF_PEN_SIZE = "pref_pen_size";
    public static final String PREF_PEN_COLOR = "pref_pen_color";
    public static final String PREF_ANNOTATION_OPACITY = "pref_annotation_opacity";
    public static final String PREF_DELETE_STROKE_ON_SHAKE = "pref_delete_stroke_on_shake";
    /** Set to true once purchases were restored into the licence database. */
    public static final String PREF_DATABASE_RESTORED = "pref_db_restored";
    public static final String PREF_RESOURCE_SERVER_URL = "pref_resource_server_url";
    public static final String PREF_STROKE_ORDER_SERVER_URL = "pref_stroke_order_server_url";

    public static final String DEFAULT_PEN_COLOR = "#ff000000";
    private static final String DEFAULT_PEN_SIZE = "5";
    private static final String DEFAULT_STROKE_ORDER_SERVER_URL = "https://stroke-order.example/kanji/";
    /** Stroke numbers are drawn in this colour, with the opacity from the settings. */
    private static final int ANNOTATION_RGB = 0x00838f;

    protected static final int REQUEST_DOWNLOAD = 1;

    /** The fragment with the settings of this app. */
    protected abstract SettingsFragment createSettingsFragment();

    /** The activity that downloads resources (extras neededResources, resourceDownloadMessage). */
    protected abstract Class<?> getResourceDownloader();

    public abstract String getDefaultModel();

    /** Storage directory of the models and databases. */
    public abstract String getModelDirectory();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preferences_host);
        setTitle(R.string.settings_title);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        if (savedInstanceState == null) {
            showSettings();
        }
    }

    private void showSettings() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, createSettingsFragment())
                .commitAllowingStateLoss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished download changed files and settings: rebuild the screen so labels, the
        // installed markers and the values show it.
        if (requestCode == REQUEST_DOWNLOAD && resultCode == RESULT_OK) {
            showSettings();
        }
    }

    public ResourceManager getResourceManager() {
        return RecognizerApplication.getInstance().getResourceManager();
    }

    /**
     * Starts the downloader for one model file. Once it is downloaded the downloader makes it the
     * chosen model.
     */
    public void downloadModel(String name) {
        String[] files = getResources().getStringArray(R.array.model_files);
        String[] names = getResources().getStringArray(R.array.model_names_short);
        int index = Arrays.asList(files).indexOf(name);
        String label = index >= 0 && index < names.length ? names[index] : name;
        String size = Formatter.formatFileSize(this, getResourceManager().getModelInfo(name).getDownloadSize());
        startDownloader(name, getString(R.string.download_model_message, label, size));
    }

    /** Starts the downloader for a package or file; it returns here with RESULT_OK on success. */
    protected void startDownloader(String resource, String message) {
        Log.d(TAG, "starting download of " + resource);
        Intent i = new Intent(this, getResourceDownloader());
        i.putExtra("org.solvonex.recognizer.neededResources", resource);
        i.putExtra("org.solvonex.recognizer.resourceDownloadMessage", message);
        startActivityForResult(i, REQUEST_DOWNLOAD);
    }

    protected static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences.Editor getPreferencesEditor(Context context) {
        return prefs(context).edit();
    }

    private static int getIntFromString(Context context, String key, int defaultValue) {
        return Integer.parseInt(prefs(context).getString(key, Integer.toString(defaultValue)));
    }

    public static boolean isSearchOnStroke(Context context) {
        return prefs(context).getBoolean(PREF_SEARCH_ON_STROKE, false);
    }

    /** 0 small, 1 medium, 2 large. */
    public static int getCandidatesSize(Context context) {
        return getIntFromString(context, PREF_CANDIDATES_SIZE, 1);
    }

    /** 0 nothing, 1 delete the last stroke, 2 clear the drawing. */
    public static int getShakeAction(Context context) {
        return getIntFromString(context, PREF_DELETE_STROKE_ON_SHAKE, 0);
    }

    public static boolean isDatabaseRestored(Context context) {
        return prefs(context).getBoolean(PREF_DATABASE_RESTORED, false);
    }

    /** The pen colour as stored, "#aarrggbb". */
    public static String getPenColorString(Context context) {
        return prefs(context).getString(PREF_PEN_COLOR, DEFAULT_PEN_COLOR);
    }

    public static int getPenColor(Context context) {
        return Color.parseColor(getPenColorString(context));
    }

    /** The stroke number colour, with the opacity (0-100 %) of the seek bar setting. */
    public static int getAnnotationColor(Context context) {
        int opacity = prefs(context).getInt(PREF_ANNOTATION_OPACITY, 100);
        return ((opacity * 255 / 100) << 24) | ANNOTATION_RGB;
    }

    /** Pen width in pixels: the pen size setting is in dp. */
    public static float getStrokeWidth(Context context) {
        float dp = Float.parseFloat(prefs(context).getString(PREF_PEN_SIZE, DEFAULT_PEN_SIZE));
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /** Base address the resource files are downloaded from, ending with "/". */
    public static String getResourceServerUrl(Context context) {
        return getServerUrl(context, PREF_RESOURCE_SERVER_URL, context.getString(R.string.resource_server_url));
    }

    /** Base address of the stroke order server; the unicode number of a kanji is appended. */
    public static String getStrokeOrderServerUrl(Context context) {
        return getServerUrl(context, PREF_STROKE_ORDER_SERVER_URL, DEFAULT_STROKE_ORDER_SERVER_URL);
    }

    /** The address set under key, or defaultUrl when none is set, ending with "/". */
    private static String getServerUrl(Context context, String key, String defaultUrl) {
        String url = prefs(context).getString(key, null);
        if (url == null || url.trim().isEmpty()) {
            url = defaultUrl;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    public static String getModelPath(String dir, String model) {
        return new File(dir, model).getAbsolutePath();
    }

    /**
     * Deletes everything inside dir (the directory itself stays). A missing directory counts as
     * empty.
     *
     * @return true when all contents were deleted
     */
    public static boolean deleteRecursively(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return !dir.exists() || dir.isDirectory();
        }
        boolean ok = true;
        for (File child : children) {
            if (child.isDirectory() && !deleteRecursively(child)) {
                ok = false;
            }
            if (!child.delete()) {
                Log.w(TAG, "could not delete " + child.getAbsolutePath());
                ok = false;
            }
        }
        return ok;
    }
}
