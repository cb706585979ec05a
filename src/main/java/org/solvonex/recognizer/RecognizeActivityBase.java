/*
 * Runs the shared handwriting screen: it captures strokes from a drawing view, sends them to a
 * Zinnia recognizer, and shows the returned candidate characters in a gallery on screen or in a
 * separate candidates screen. Recognition runs as a background task that posts its result to
 * RecognizeHandler, which updates the UI on the main thread. Startup in activityOnCreate checks
 * storage and resource state, loads the model in the background, and, when billing is enabled,
 * reads purchases into the license database that gates the history and search features. onResume
 * reloads preferences and replaces the recognizer when the selected model file changes. A shake
 * read from the accelerometer removes the last stroke or clears the canvas.
 */
package org.solvonex.recognizer;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.SearchRecentSuggestions;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.solvonex.recognizer.billing.BillingService;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseDbException;
import org.solvonex.recognizer.billing.LicenseManager;
import org.solvonex.recognizer.billing.LicenseRecord;
import org.solvonex.recognizer.billing.Security;
import org.solvonex.recognizer.billing.iab.IabHelper;
import org.solvonex.recognizer.billing.iab.IabResult;
import org.solvonex.recognizer.billing.iab.Inventory;
import org.solvonex.recognizer.billing.iab.Purchase;
import org.solvonex.recognizer.engine.ZinniaRecognizer;
import org.solvonex.recognizer.uitl.UiUtils;

public abstract class RecognizeActivityBase extends BackgroundTaskActivity implements View.OnClickListener, KanjiDrawView.DrawingListener, KanjiDrawView.StrokeListener, SensorEventListener, AdapterView.OnItemClickListener, AdListener {
    /**
     * Message codes posted to RecognizeHandler; for both, arg1 == 1 means success and any other
     * value means failure.
     */
    protected static final int MODEL_INIT = 2;
    protected static final int HKR_RESULT = 1;

    protected static final int ITEM_ID_HISTORY = 0;
    protected static final int ITEM_ID_SEARCH = 1;
    protected static final int ITEM_ID_QUIZ = 2;
    protected static final int ITEM_ID_SETTINGS = 3;
    protected static final int ITEM_ID_ABOUT = 4;


    private static final String TAG = RecognizeActivityBase.class.getSimpleName();

    private static final int WHATS_NEW_DIALOG_ID = 1;

    private static final String PREF_NUM_CANDIDATES_KEY = "pref_num_candidates";

    /**
     * Compared against the smoothed change in acceleration magnitude in onSensorChanged; a larger
     * value needs a harder shake.
     */
    private static final double ACCEL_THRESHOLD = 1.55;

    protected KanjiDrawView drawView;

    private Button clearButton;

    private Button recognizeButton;

    private Button removeLastStrokeButton;

    protected ZinniaRecognizer recognizer;

    /**
     * Suggestions from the last recognition. The gallery adapter, the context menu (indexed by
     * gallery position) and the saved instance state all read this one array.
     */
    protected String[] candidates;

    /**
     * Set to false by the base checkForImeAction. When true, tapping a candidate calls
     * sendToInputMethod instead of showDetails, and history, search and quiz are hidden from the
     * menu.
     */
    protected boolean calledFromIme;

    protected String modelAbsolutePath;

    /**
     * File name of the currently loaded model.
     */
    protected String currentModel;

    protected ClipboardManager clipboard;

    /**
     * Mode in force when setupUi last chose a layout; onResume compares it with the stored
     * preference to decide whether the UI must be rebuilt.
     */
    protected boolean searchOnStroke;

    protected Gallery candidatesGallery;

    /**
     * Item layout for candidate cells, chosen by adjustCandidatesSize from the candidate size
     * preference and used for every new CandidatesAdapter.
     */
    private int candidatesItemResource;

    private static final String PREF_WHATS_NEW_SHOWN = "pref_whats_new_shown";

    private static final String PREF_KR_ANNOTATE_KEY = "pref_kr_annotate";
    private static final String PREF_KR_ANNOTATE_MIDWAY_KEY = "pref_kr_annotate_midway";


    protected AdManager adManager;

    protected Sensor accelerometer;

    protected SensorManager sensorManager;

    protected boolean externalStorageAvailable = false;

    protected boolean externalStorageWriteable = false;

    /**
     * Time of the last failed recognition in milliseconds. Success resets it to 0, so the next
     * failure always shows its toast.
     */
    private long lastHkrFailedTime = 0;

    /**
     * Minimum quiet period in milliseconds before another failure toast may appear.
     */
    private static long HKR_FAILED_TOAST_INTERVAL = 3000;


    // accelerometer
    private float accel; // acceleration apart from gravity
    private float accelCurrent; // current acceleration including gravity
    private float accelLast; // last acceleration including gravity

    private static final int MENU_ITEM_DETAILS = 5;
    private static final int MENU_ITEM_COPY = 6;
    private static final int MENU_ITEM_APPEND = 7;
    protected AdView adView;
    protected BillingService billingService;
    protected IabHelper iabHelper;
    protected Handler purchaseHandler;

    @Override
    protected void activityOnCreate(Bundle savedInstanceState) {
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayUseLogoEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.drawable.ic_action_home);
        }
        checkExternalStorageState();
        initAccelerometer();
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        adManager = new AdManager(this, adListener, R.id.draw_layout, R.id.ad);
        com.google.android.gms.ads.MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(com.google.android.gms.ads.initialization.InitializationStatus initializationStatus) {
                // The map is raw-typed, so keys are iterated as Object and each adapter's status
                // is logged only for diagnostics.
                Map mediationAdapterClassNames = initializationStatus.getAdapterStatusMap();
                for (Object adapterClass : mediationAdapterClassNames.keySet()) {
                    Log.d(TAG, "MobileAds:onInitializationComplete() " + initializationStatus.getAdapterStatusMap().get(adapterClass));
                }
            }
        });
        searchOnStroke = PreferencesBase.isSearchOnStroke(this);
        setupUi();
        setSupportProgressBarIndeterminateVisibility(false);
        if (RecognizerApplication.isBillingEnabled()) {
            iabHelper = new IabHelper(this);
            billingService = new BillingService(this);
        }
        if (!externalStorageAvailable) {
            FeatureDialogs.createMessageDialog(this, R.string.no_ext_storage_title, R.string.no_ext_storage_message).show();
            return;
        }
        // launchDownloader finishes this activity, so nothing after this point runs on a device
        // without the needed resources.
        if (!isInitialized()) {
            launchDownloader();
            return;
        }
        init();
        modelAbsolutePath = modelPath();
        initModel();
        Intent intent = getIntent();
        checkForImeAction(intent);
        checkForSearchAction(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions();
        }
        if (RecognizerApplication.isBillingEnabled()) {
            // Setup finishes asynchronously. The null check below covers the case where onDestroy
            // has already disposed the helper and cleared the field before the callback arrives.
            iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        return;
                    }
                    if (iabHelper == null) {
                        return;
                    }
                    iabHelper.queryInventoryAsync(inventoryListener);
                }
            });
            // Started right after startSetup, without waiting for it; it works through
            // billingService rather than iabHelper.
            restoreDatabase();

        }
    }


    protected void init() {
    }

    protected abstract void initModel();

    /**
     * @return name of the model to be loaded.
     */
    protected abstract String getSelectedModel();

    /**
     * Both readings start at standard gravity, so for a device at rest the first event gives a
     * delta near zero instead of a spike of about 9.8 that would look like a shake.
     */
    private void initAccelerometer() {
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registered here and again in each onResume; onPause removes it.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

        accel = 0.00f;
        accelCurrent = SensorManager.GRAVITY_EARTH;
        accelLast = SensorManager.GRAVITY_EARTH;
    }

    /**
     * Maps the storage state to two flags: mounted gives read and write, mounted read-only gives
     * read only, and any other state gives neither.
     */
    private void checkExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = true;
            externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = false;
            externalStorageWriteable = false;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        @SuppressWarnings("unchecked")
        ArrayAdapter<String> arrayAdapter = (ArrayAdapter<String>) parent.getAdapter();
        // Guards against positions outside the adapter; for example, with 5 items only positions 0
        // to 4 are used.
        if (position < 0 || position > arrayAdapter.getCount() - 1) {
            return;
        }
        String candidate = arrayAdapter.getItem(position);
        if (calledFromIme) {
            sendToInputMethod(candidate);
        } else {
            showDetails(candidate);
        }
    }

    protected void sendToInputMethod(String candidate) {
    }

    protected abstract File getModelDirectory();

    /**
     * Needed for relaunching the downloader
     */
    protected abstract String getResourceDownloadMessage();

    /**
     * Needed for relaunching the downloader
     */
    protected abstract Class<?> getResourceDownloader();

    /**
     * Needed for relaunching the downloader
     */
    protected abstract String neededResources();

    /**
     * Needed for relaunching the downloader
     */
    protected abstract boolean isInitialized();

    @Override
    protected TaskHandler createHandler() {
        return new RecognizeHandler(this);
    }

    /**
     * The base version only resets the IME flag. It refreshes the options menu because
     * onPrepareOptionsMenu reads calledFromIme.
     */
    protected void checkForImeAction(Intent intent) {
        calledFromIme = false;
        supportInvalidateOptionsMenu();
    }

    /**
     * Handles a search intent by saving the query in the recent suggestions provider named by the
     * suggestions_authority resource, then passing it to search.
     */
    private void checkForSearchAction(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            String suggestionsAuthority = getResources().getString(R.string.suggestions_authority);
            SearchRecentSuggestions recentSuggestions = new SearchRecentSuggestions(this, suggestionsAuthority, SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES);
            recentSuggestions.saveRecentQuery(query, null);
            search(query);
        }
    }

    protected void search(String query) {
    }

    protected void clear() {
        drawView.clear();
    }

    /**
     * Receives the results posted by recognizeWithZinnia and by model initialization, and acts on
     * them on the handler's thread.
     */
    public static class RecognizeHandler extends TaskHandler {
        public RecognizeHandler(RecognizeActivityBase activity) {
            super(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A delivered Message may be recycled after dispatch, so a copy with the same what,
            // arg1, arg2 and obj is posted again every 500 ms until an activity is attached.
            if (activity == null) {
                Message newmsg = obtainMessage(msg.what, msg.arg1, msg.arg2);
                newmsg.obj = msg.obj;
                sendMessageDelayed(newmsg, 500);
                return;
            }
            RecognizeActivityBase recognizeActivity = (RecognizeActivityBase) activity;
            switch (msg.what) {
                case HKR_RESULT:
                    recognizeActivity.dismissProgressDialog();
                    if (msg.arg1 == 1) {
                        recognizeActivity.lastHkrFailedTime = 0;
                        recognizeActivity.showCandidates((HandwrittenCharacter) msg.obj);
                    } else {
                        // Failure toasts are throttled, and the timestamp moves on every failure.
                        // With failures at 0, 2000 and 4000 ms after a quiet spell, only the first
                        // shows a toast, because each later gap of 2000 ms is not above 3000.
                        long now = System.currentTimeMillis();
                        if ((now - recognizeActivity.lastHkrFailedTime) > HKR_FAILED_TOAST_INTERVAL) {
                            Toast.makeText(recognizeActivity, R.string.hkr_failed, Toast.LENGTH_SHORT).show();
                        }
                        recognizeActivity.lastHkrFailedTime = now;
                    }
                    break;
                case MODEL_INIT:
                    recognizeActivity.dismissProgressDialog();
                    if (msg.arg1 == 1) {
                        recognizeActivity.initRecognizerAndDb();
                    } else {
                        Toast.makeText(recognizeActivity, R.string.sd_file_create_failed, Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }

    /**
     * The preference is read fresh on each call, so the display follows the current setting even
     * if it changed after the layout was built.
     */
    public void showCandidates(HandwrittenCharacter character) {
        if (PreferencesBase.isSearchOnStroke(this)) {
            showCandidatesOnScreen(character);
        } else {
            showCandidatesActivity(character);
        }
    }

    /**
     * The suggestions are sent twice: as a plain string array and inside the serialized character,
     * which also carries the strokes and canvas size.
     */
    protected void showCandidatesActivity(HandwrittenCharacter character) {
        candidates = character.getSuggestions();
        Intent intent = new Intent(this, HkrCandidates.class);
        Bundle bundle = new Bundle();
        bundle.putStringArray(CandidatesExtras.EXTRA_CANDIDATES, character.getSuggestions());
        bundle.putSerializable("org.solvonex.recognizer.hkrCharacter", character);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    protected void showCandidatesOnScreen(HandwrittenCharacter character) {
        candidates = character.getSuggestions();
        refreshCandidates();
    }

    protected void initRecognizerAndDb() {
        initRecognizer();
    }

    /**
     * Skips reloading only when a recognizer already exists and the intent carries the
     * clear-canvas flag. Checking the flag also consumes it.
     */
    protected void initRecognizer() {
        if (recognizer != null && isRestartedFromDetails()) {
            return;
        }
        // The new instance is assigned before the model finishes loading in the background.
        // onPostExecute sets it back to null on failure, so later recognitions report failure
        // through the null check in recognizeWithZinnia.
        recognizer = new ZinniaRecognizer();
        Log.d(TAG, "model " + modelAbsolutePath);
        String loadingModelMessage = getResources().getString(R.string.loading_model);
        // The model file is opened off the main thread while a progress dialog is shown. A failure
        // leaves recognizer null and shows a long toast.
        new AsyncTask<String, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(String... params) {
                String modelPath = params[0];
                try {
                    recognizer.open(modelPath);
                    return true;
                } catch (Exception e) {
                    Log.d(TAG, "error loading model from " + modelPath, e);
                }
                return false;
            }

            @Override
            protected void onPreExecute() {
                showProgressDialog(loadingModelMessage);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    dismissProgressDialog();
                } else {
                    recognizer = null;
                    dismissProgressDialog();
                    Toast.makeText(RecognizeActivityBase.this, R.string.failed_to_read_model, Toast.LENGTH_LONG).show();
                }
            }

        }.execute(modelAbsolutePath);
    }

    /**
     * Reads the clear-canvas extra and resets it to false in the current intent, so it is seen
     * once. Whichever of initRecognizer, onNewIntent or onResume checks it first gets true, and
     * later checks get false.
     */
    private boolean isRestartedFromDetails() {
        boolean clearCanvas = getIntent().getBooleanExtra("org.solvonex.recognizer.clearCanvas", false);
        getIntent().putExtra("org.solvonex.recognizer.clearCanvas", false);
        return clearCanvas;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clear_canvas_button) {
            clear();
        } else if (v.getId() == R.id.recognize_button) {
            recognizeCharacter();
        } else if (v.getId() == R.id.remove_last_stroke_button) {
            drawView.removeLastStroke();
        }
    }

    @Override
    public void drawingStopped(int strokeCount) {
        if (PreferencesBase.isSearchOnStroke(this)) {
            if (strokeCount < 1) {
                return;
            }
            recognizeCharacter();
        }
    }

    @Override
    public void strokesUpdated(int strokeCount) {
        if (PreferencesBase.isSearchOnStroke(this)) {
            if (strokeCount <= 0) {
                clearCandidates();
            }
        }
    }

    /**
     * Sets an adapter over an empty array, so the gallery shows no cells but keeps the current
     * item layout.
     */
    private void clearCandidates() {
        if (candidatesGallery != null) {
            CandidatesAdapter adapter = new CandidatesAdapter(this, candidatesItemResource, new String[0]);
            candidatesGallery.setAdapter(adapter);
        }
    }

    /**
     * The extras tell the downloader what to fetch and what message to show. finish removes this
     * screen from the back stack until the downloader relaunches it.
     */
    private void launchDownloader() {
        Intent i = new Intent(this, getResourceDownloader());
        i.putExtra("org.solvonex.recognizer.neededResources", neededResources());
        i.putExtra("org.solvonex.recognizer.resourceDownloadMessage", getResourceDownloadMessage());
        startActivity(i);
        finish();
    }

    /**
     * The stroke list is captured before the task is submitted; submitTask runs recognition with
     * the processing message.
     */
    protected void recognizeCharacter() {
        final List<Stroke> strokes = drawView.getStrokes();
        if (strokes == null || strokes.isEmpty()) {
            return;
        }
        submitTask(new Runnable() {
            @Override
            public void run() {
                recognizeWithZinnia(strokes);
            }
        }, getResources().getString(R.string.processing));
    }

    /**
     * Always posts exactly one HKR_RESULT. arg1 is 1 with a HandwrittenCharacter as obj when
     * classify returns suggestions. arg1 is 0 when there is no recognizer, when classify returns
     * null, or when any call throws.
     */
    protected void recognizeWithZinnia(List<Stroke> strokes) {
        if (recognizer == null) {
            Message m = handler.obtainMessage(HKR_RESULT, 0, 0);
            handler.sendMessage(m);
            return;
        }
        try {
            // The recognizer gets the canvas size so it can scale the point coordinates.
            recognizer.startCharacter(drawView.getWidth(), drawView.getHeight());
            int i = 0;
            // Each stroke gets its own index and each point is truncated to whole pixels. For
            // example, strokes of 3 and 2 points are added under indexes 0, 0, 0, 1, 1.
            for (Stroke stroke : strokes) {
                for (PointF p : stroke.getPoints()) {
                    recognizer.addPoint(i, (int) p.x, (int) p.y);
                }
                i++;
            }
            String[] suggestions = recognizer.classify(getNumCandidates());
            if (suggestions != null) {
                Message m = handler.obtainMessage(HKR_RESULT, 1, 0);
                HandwrittenCharacter character = new HandwrittenCharacter(drawView.getWidth(), drawView.getHeight());
                character.addStrokes(strokes);
                character.setSuggestions(suggestions);
                m.obj = character;
                handler.sendMessage(m);
            } else {
                Message m = handler.obtainMessage(HKR_RESULT, 0, 0);
                handler.sendMessage(m);
            }
        } catch (Exception e) {
            Log.d(TAG, "error calling recognizer", e);
            Message m = handler.obtainMessage(HKR_RESULT, 0, 0);
            handler.sendMessage(m);
        }
    }

    protected int getNumCandidates() {
        // The preference is stored as a string, with a default of "10". A value that is not an
        // integer makes parseInt throw, which recognizeWithZinnia's catch reports as a failed
        // recognition.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString(PREF_NUM_CANDIDATES_KEY, "10"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // History and search need both billing and a non-IME launch; quiz is hidden only for IME
        // launches.
        boolean enabled = !calledFromIme && RecognizerApplication.isBillingEnabled();
        MenuItem item = menu.findItem(R.id.menu_favorites_history);
        item.setVisible(enabled);
        item = menu.findItem(R.id.menu_quiz);
        item.setVisible(!calledFromIme);
        item = menu.findItem(R.id.menu_search);
        item.setVisible(enabled);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // License checks can throw LicenseDbException; it is caught for the whole menu dispatch,
        // shows a corruption dialog and reports the item as not handled.
        try {
            if (item.getItemId() == R.id.menu_favorites_history) {
                if (getLicenseManager().isLicensed()) {
                    showFavoritesAndHistory();
                    return true;
                } else {
                    Dialog d = FeatureDialogs.createFeatureDialog(this, R.string.feature_history);
                    // A dialog shown on a finishing activity can throw, so it is shown only while
                    // the activity is still alive.
                    if (!isFinishing()) {
                        d.show();
                    }
                    return true;
                }

            } else if (item.getItemId() == R.id.menu_search) {
                if (getLicenseManager().isLicensed()) {
                    onSearchRequested();
                    return true;
                } else {
                    Dialog d = FeatureDialogs.createFeatureDialog(this, R.string.feature_search);
                    if (!isFinishing()) {
                        d.show();
                    }
                    return true;
                }

            } else if (item.getItemId() == R.id.menu_quiz) {
                // The quiz is started with an implicit action built from the package name, so it
                // resolves to whatever component declares that action.
                Intent i = new Intent(getPackageName() + ".QUIZ_CONFIGURATION");
                startActivity(i);
                return true;
            } else if (item.getItemId() == R.id.menu_about) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
                return true;
            } else if (item.getItemId() == R.id.menu_settings) {
                showSettings();
                return true;
            }
        } catch (LicenseDbException e) {
            Log.e(TAG, "License DB corrupt: " + e.getMessage(), e);
            FeatureDialogs.createMessageDialog(this, R.string.license_corrupted_title, R.string.license_corrupted_message).show();
            return false;
        }

        return super.onOptionsItemSelected(item);
    }

    protected abstract void showSettings();

    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        checkForSearchAction(intent);
        if (isRestartedFromDetails()) {
            drawView.clear();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Rebuilds the Stroke objects from the point pairs stored by onSaveInstanceState; index 0
        // of each pair is x and index 1 is y. The suggestions are restored into candidates for the
        // gallery to redisplay.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            HandwrittenCharacter character = (HandwrittenCharacter) savedInstanceState.getSerializable("org.solvonex.recognizer.hkrCharacter");
            if (character != null) {
                List<Stroke> strokes = new ArrayList<Stroke>();
                for (List<Float[]> strokePoints : character.getStrokes()) {
                    Stroke s = new Stroke();
                    for (Float[] point : strokePoints) {
                        PointF p = new PointF(point[0], point[1]);
                        s.addPoint(p);
                    }
                    strokes.add(s);
                }
                drawView.setStrokes(strokes);
                drawView.invalidate();
                candidates = character.getSuggestions();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key as the candidates activity extras, so strokes, canvas size and current
        // suggestions survive recreation in one serialized object.
        HandwrittenCharacter character = new HandwrittenCharacter(drawView.getWidth(), drawView.getHeight());
        character.addStrokes(drawView.getStrokes());
        character.setSuggestions(candidates);
        outState.putSerializable("org.solvonex.recognizer.hkrCharacter", character);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change can alter screen size, so cell height, adapter and centered
        // selection are all recomputed.
        super.onConfigurationChanged(newConfig);
        adjustCandidatesSize();
        refreshCandidates();
        setupGallerySelection();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isInitialized()) {
            launchDownloader();
            return;
        }
        if (PreferencesBase.isSearchOnStroke(this) != searchOnStroke) {
            searchOnStroke = PreferencesBase.isSearchOnStroke(this);
            setupUi();
        }
        setupDrawView();
        if (isRestartedFromDetails()) {
            drawView.clear();
        }
        adjustCandidatesSize();
        refreshCandidates();
        setupGallerySelection();
        // The progress dialog is turned off in search-on-stroke mode, where recognition runs after
        // every stroke.
        if (PreferencesBase.isSearchOnStroke(this)) {
            setUseProgressDialog(false);
        } else {
            setUseProgressDialog(true);
        }
        adManager.refreshAds();
        String newModel = getSelectedModel();
        // The old recognizer is disposed before the path is rebuilt and a new one loads, and the
        // title is updated to the new model's short name.
        if (!currentModel.equals(newModel)) {
            Log.d(TAG, "model changed, reseting recognizer...");
            currentModel = newModel;
            Log.d(TAG, "new model :" + currentModel);
            modelAbsolutePath = modelPath();
            Log.d(TAG, "new model path: " + modelAbsolutePath);
            if (recognizer != null) {
                recognizer.dispose();
            }
            initRecognizer();
            displayCurrentModel();
            Log.d(TAG, "done");
        }
        hideKeyboard();
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    protected void hideKeyboard() {
        LinearLayout layout = findViewById(R.id.draw_layout);
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (layout != null && imm != null) {
            imm.hideSoftInputFromWindow(layout.getWindowToken(), 0);
            // Besides closing any open keyboard, this makes the window keep the soft keyboard
            // hidden when it gains focus.
            getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so shake handling only runs while the screen
        // is in the foreground.
        sensorManager.unregisterListener(this);
        adManager.pause();
    }

    protected void displayCurrentModel() {
        // model_files and model_names_short are parallel arrays. If currentModel is the second
        // file, index 1 picks the second short name. A name not in the list, or an index past the
        // end of the names array, leaves the title unchanged.
        String[] files = getResources().getStringArray(ArrayResources.model_files);
        List<String> modelList = Arrays.asList(files);
        String[] modelNames = getResources().getStringArray(ArrayResources.model_names_short);
        int currentModelIndex = modelList.indexOf(currentModel);
        if (currentModelIndex != -1 && currentModelIndex < modelNames.length) {
            String base = getResources().getString(R.string.hkr);
            String modelName = modelNames[currentModelIndex];
            // Wide screens show the base title and the model name, other screens only the model
            // name.
            setTitle(UiUtils.isWideScreen(this) ? base + " -- " + modelName : modelName);
        }
    }

    /**
     * Centers the gallery on the candidates that fit on screen. It counts how many item slots
     * (item width plus 4 dp border and 8 dp spacing) fit into the gallery width minus 4 dp, and
     * selects the middle one.
     */
    private void setupGallerySelection() {
        if (candidatesGallery != null && candidatesGallery.getAdapter() != null) {
            int itemCount = candidatesGallery.getAdapter().getCount();
            Display display = getWindowManager().getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            int galleryWidth = candidatesGallery.getWidth();
            galleryWidth -= 4 * metrics.density;
            // Before layout the gallery width is 0, so nothing is selected until a later call
            // after layout. With density 2, width 600 and 60 px items, the slot is 84 px and 592 /
            // 84 gives 7 visible items, so item 3 is selected. With only 5 items, item 2 is
            // selected.
            if (itemCount > 0 && galleryWidth > 0) {
                float itemWidth = getResources().getDimension(selectItemSizeResource());
                float borderSize = 4 * metrics.density;
                float itemSpacing = 8 * metrics.density;
                float itemSlot = itemWidth + (borderSize + itemSpacing);
                int visibleItems = (int) (galleryWidth / itemSlot);
                // select the middle of the visible items, or of all items if they all fit
                int itemToSelect = visibleItems / 2;
                if (itemCount <= itemToSelect) {
                    itemToSelect = itemCount / 2;
                } else if (visibleItems > itemCount) {
                    itemToSelect = itemCount / 2;
                }
                candidatesGallery.setSelection(itemToSelect);
            }
        }
    }

    /**
     * Size 0 maps to the small item dimension, 2 to the large one, and 1 or any other value to the
     * medium one. The mapping must match adjustCandidatesSize so the width estimate fits the
     * layout in use.
     */
    private int selectItemSizeResource() {
        int size = PreferencesBase.getCandidatesSize(this);
        int itemWidth;
        switch (size) {
            case 0:
                itemWidth = R.dimen.candidates_item_size_small;
                break;
            case 2:
                itemWidth = R.dimen.candidates_item_size_large;
                break;
            case 1:
            default:
                itemWidth = R.dimen.candidates_item_size;
        }
        return itemWidth;
    }

    /**
     * Picks the cell layout and gallery minimum height from the same size preference; the
     * dimension in pixels is truncated to an int.
     */
    private void adjustCandidatesSize() {
        candidatesItemResource = R.layout.candidates_item;
        int size = PreferencesBase.getCandidatesSize(this);
        float smallHeight = getResources().getDimension(R.dimen.candidates_min_height_small);
        float mediumHeight = getResources().getDimension(R.dimen.candidates_min_height);
        float largeHeight = getResources().getDimension(R.dimen.candidates_min_height_large);
        int height = (int) mediumHeight;
        switch (size) {
            case 0:
                candidatesItemResource = R.layout.candidates_item_small;
                height = (int) smallHeight;
                break;
            case 2:
                candidatesItemResource = R.layout.candidates_item_large;
                height = (int) largeHeight;
                break;
            case 1:
            default:
                candidatesItemResource = R.layout.candidates_item;
                break;
        }
        if (candidatesGallery != null) {
            candidatesGallery.setMinimumHeight(height);
        }
    }

    /**
     * Reapplies the pen, annotation and stroke-width preferences on every resume, so settings
     * changes take effect without recreating the activity.
     */
    private void setupDrawView() {
        drawView.setAnnotateStrokes(isAnnotateStrokes());
        drawView.setAnnotateStrokesMidway(isAnnotateStrokesMidway());
        drawView.setStrokeColor(PreferencesBase.getPenColor(this));
        drawView.setAnnotationColor(PreferencesBase.getAnnotationColor(this));
        drawView.setStrokeWidth(PreferencesBase.getStrokeWidth(this));
        setAnnotationTextSize();
    }

    protected boolean isAnnotateStrokesMidway() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KR_ANNOTATE_MIDWAY_KEY, false);
    }

    protected boolean isAnnotateStrokes() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(PREF_KR_ANNOTATE_KEY, true);
    }

    /**
     * Search-on-stroke uses a layout with an on-screen candidates gallery; the other layout has
     * none. findViews must run before setupViews, which attaches listeners to the views it finds.
     */
    private void setupUi() {
        if (searchOnStroke) {
            setContentView(R.layout.draw_on_stroke);
        } else {
            setContentView(R.layout.draw);
        }
        setTitle(R.string.hkr);
        findViews();
        setupViews();
        displayCurrentModel();
    }

    private void setAnnotationTextSize() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 12 scaled pixels, so annotation numbers follow the user's font scale as well as screen
        // density.
        float textSize = metrics.scaledDensity * 12;
        drawView.setAnnotationSize(textSize);
    }

    private void setupViews() {
        clearButton.setOnClickListener(this);
        recognizeButton.setOnClickListener(this);
        removeLastStrokeButton.setOnClickListener(this);
        drawView.setDrawingListener(this);
        drawView.setStrokeListener(this);
        setupDrawView();
        drawView.requestFocus();
    }

    private void findViews() {
        drawView = findViewById(R.id.kanji_draw_view);
        // The gallery is looked up only in search-on-stroke mode, because only that layout
        // contains it.
        if (PreferencesBase.isSearchOnStroke(this)) {
            candidatesGallery = findViewById(R.id.candidates_gallery);
            candidatesGallery.setOnItemClickListener(this);
            candidatesGallery.setGravity(Gravity.CENTER_VERTICAL);
            // Registering this activity builds the details/copy/append menu for long presses on a
            // candidate.
            candidatesGallery.setOnCreateContextMenuListener(this);
            candidatesGallery.setSelected(true);
        }
        clearButton = findViewById(R.id.clear_canvas_button);
        recognizeButton = findViewById(R.id.recognize_button);
        removeLastStrokeButton = findViewById(R.id.remove_last_stroke_button);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.add(0, MENU_ITEM_DETAILS, 0, R.string.details);
        menu.add(0, MENU_ITEM_COPY, 1, R.string.copy);
        menu.add(0, MENU_ITEM_APPEND, 2, R.string.append);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = null;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            Log.e(TAG, "bad menuInfo", e);
            return false;
        }
        String candidate = candidates[info.position];
        switch (item.getItemId()) {
            case MENU_ITEM_COPY:
                copy(candidate);
                return true;
            case MENU_ITEM_DETAILS:
                showDetails(candidate);
                return true;
            case MENU_ITEM_APPEND:
                append(candidate);
                return true;
        }
        return false;
    }

    private void append(String candidate) {
        // Empty clipboard contents count as an empty string, so appending "A" to nothing gives
        // "A".
        CharSequence currentContents = clipboard.getText();
        String cc = currentContents != null ? currentContents.toString() : "";
        String newClipboardText = cc + candidate;
        clipboard.setText(newClipboardText);
        Resources resources = getResources();
        Toast.makeText(this, String.format(resources.getString(R.string.appended_to_clipboard), candidate), Toast.LENGTH_SHORT).show();
    }


    private void copy(String candidate) {
        clipboard.setText(candidate);
        Resources resources = getResources();
        Toast.makeText(this, String.format(resources.getString(R.string.copied_to_clipboard), candidate), Toast.LENGTH_SHORT).show();
    }

    protected abstract void showFavoritesAndHistory();

    @Override
    public boolean onSearchRequested() {
        try {
            if (getLicenseManager().isLicensed()) {
                showSearchTips();
                return super.onSearchRequested();
            } else {
                Dialog dialog = FeatureDialogs.createFeatureDialog(this, R.string.feature_search);
                if (!isFinishing()) {
                    dialog.show();
                }
                return false;
            }
        } catch (LicenseDbException e) {
            Log.e(TAG, "License DB corrupt: " + e.getMessage(), e);
            FeatureDialogs.createMessageDialog(this, R.string.license_corrupted_title, R.string.license_corrupted_message).show();
            return false;
        }
    }

    protected abstract void showSearchTips();

    protected abstract void showDetails(String kanji);

    @Override
    protected void onStart() {
        super.onStart();
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        hideKeyboard();
    }

    @Override
    protected void activityOnDestroy() {
        super.activityOnDestroy();
        if (recognizer != null) {
            recognizer.dispose();
        }
        if (billingService != null) {
            billingService.unbind();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adManager != null) {
            adManager.destroy();
        }
        if (iabHelper != null) {
            // Clearing the field lets the pending setup and inventory callbacks see null and stop.
            iabHelper.dispose();
            iabHelper = null;
        }
    }

    protected Dialog createTipDialog(int messageId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(messageId);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setTitle(R.string.tip);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        return builder.create();
    }

    private Dialog createWhatsNewDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.whats_new);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        String versionName = getVersionName();
        builder.setTitle(String.format(getResources().getString(R.string.whats_new_title), versionName));
        builder.setIcon(android.R.drawable.ic_dialog_info);
        return builder.create();
    }

    /**
     * The preference key ends with the version name, so each new version name shows the dialog
     * once. The flag is committed before the dialog is shown, so the dialog is not shown again
     * even if it never appears.
     */
    protected void showWhatsNew() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String versionName = getVersionName();
        String prefName = PREF_WHATS_NEW_SHOWN + "_" + versionName;
        if (!preferences.getBoolean(prefName, false)) {
            preferences.edit().putBoolean(prefName, true).commit();
            if (!isFinishing()) {
                showDialog(WHATS_NEW_DIALOG_ID);
            }
        }
    }

    private String getVersionName() {
        return RecognizerApplication.getVersionName();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Only the what's-new dialog is created here; any other id returns null.
        switch (id) {
            case WHATS_NEW_DIALOG_ID:
                return createWhatsNewDialog();
        }
        return null;
    }

    /**
     * Does nothing until a recognition has produced candidates or without a gallery in the layout.
     * Otherwise it builds a new adapter with the current item layout and recenters the selection.
     */
    private void refreshCandidates() {
        if (candidates != null) {
            if (candidatesGallery != null) {
                CandidatesAdapter adapter = new CandidatesAdapter(this, candidatesItemResource, candidates);
                candidatesGallery.setAdapter(adapter);
                setupGallerySelection();
            }
        }
    }

    /**
     * Joins the model directory with the file name in currentModel; onResume calls this again
     * after the model changes.
     */
    protected String modelPath() {
        File modelDirectory = getModelDirectory();
        return new File(modelDirectory, currentModel).getAbsolutePath();
    }

    @Override
    public void onAdDismissed(Ad ad) {
    }

    @Override
    public void onAdFailedToLoad(Ad ad, AdError error) {
        adManager.adFailedToLoad();
    }

    @Override
    public void onAdLoaded(Ad ad, AdProperties adProperties) {
        adManager.adLoaded();
    }

    @Override
    public void onAdExpanded(Ad ad) {
    }

    @Override
    public void onAdCollapsed(Ad ad) {
    }

    @Override
    public void onSensorChanged(SensorEvent e) {

        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            int reaction = PreferencesBase.getShakeAction(this);
            if (reaction == 0) {
                return;
            }
            float x = e.values[0];
            float y = e.values[1];
            float z = e.values[2];

            accelLast = accelCurrent;
            accelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
            float delta = accelCurrent - accelLast;

            // Each event keeps 90 percent of the previous value and adds the new delta, so a
            // single jump from 9.81 to 12.0 gives about 2.19, which passes the threshold, while
            // steady readings decay toward 0.
            accel = accel * 0.9f + delta;

            if (accel > ACCEL_THRESHOLD) {
                // Action 1 removes the last stroke; any other nonzero action clears the whole
                // canvas.
                if (reaction == 1) {
                    drawView.removeLastStroke();
                } else {
                    drawView.clear();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    /**
     * Runs only with billing enabled, before the database is marked restored, and when the
     * application reports that transactions can be restored. The restore runs in the background,
     * and an exception is logged and counted as false.
     */
    protected void restoreDatabase() {
        if (!RecognizerApplication.isBillingEnabled()) {
            return;
        }
        if (!PreferencesBase.isDatabaseRestored(this) && RecognizerApplication.canRestoreTransactions(this)) {
            new AsyncTask<Void, Void, Boolean>() {

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        return billingService.restoreTransactions();
                    } catch (Exception e) {
                        Log.w(TAG, "Error calling restoreTransactions: " + e.getMessage(), e);
                        return false;
                    }
                }

                @Override
                protected void onPreExecute() {
                    Toast.makeText(RecognizeActivityBase.this, R.string.restoring_transactions, Toast.LENGTH_LONG).show();

                }
            }.execute();
        }
    }

    protected LicenseManager getLicenseManager() {
        return RecognizerApplication.getInstance().getLicenseManager();
    }

    protected ResourceManager getResourceManager() {
        return ((RecognizerApplication) getApplication()).getResourceManager();
    }


    private static final int REQUEST_CODE_PERMISSIONS = 1;

    /**
     * The only permission requested, so grantResults[0] in onRequestPermissionsResult refers to
     * it.
     */
    private static final String[] PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissions() {
        requestPermissions(PERMISSIONS, REQUEST_CODE_PERMISSIONS);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so the first result decides. A denial closes the
        // activity; an interrupted request has no results, and onCreate asks again.
        if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.ext_storage_perm_message, Toast.LENGTH_LONG).show();
            finish();
        }

    }

    /**
     * Turns a completed purchase found in the store inventory into a local license record. It
     * looks up the license SKU; a purchase state of 0 or 2 counts as purchased, and any other
     * state stops here.
     */
    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            if (iabHelper == null) {
                return;
            }

            if (result.isFailure()) {
                Log.w(TAG, "Failed to query IAB inventory: " + result);
                return;
            }

            final Purchase purchase = inventory.getPurchase(getLicenseManager().getSku());
            if (purchase == null) {
                return;
            }
            boolean purchased = (purchase.getPurchaseState() == 0) || (purchase.getPurchaseState() == 2);
            if (!purchased) {
                return;
            }

            new AsyncTask<Void, Void, Boolean>() {

                private Exception error;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        // The signature is checked against the purchase JSON before anything is
                        // saved; a failed check returns false without setting error, so no toast
                        // appears.
                        if (Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                            LicenseRecord record = LicenseRecord.fromPurchase(purchase);
                            LicenseDatabase db = LicenseDatabase.getInstance(RecognizeActivityBase.this);
                            db.saveRecord(record);
                        } else {
                            return false;
                        }
                        return true;
                    } catch (Exception e) {
                        error = e;
                        Log.e(TAG, "Error: " + e.getMessage(), e);
                    }
                    return false;
                }

                @Override
                public void onPostExecute(Boolean result) {
                    // An exception shows the restore-failed toast. A saved record refreshes the
                    // ads, so adManager can react to the new license state.
                    if (error != null) {
                        Toast.makeText(RecognizeActivityBase.this, R.string.restore_tranasactions_failed, Toast.LENGTH_SHORT).show();
                    } else if (result) {
                        adManager.refreshAds();
                    }
                }

            }.execute((Void[]) null);
        }

    };

    /**
     * The mobile ads SDK listener passed to AdManager in activityOnCreate; it reports loads the
     * same way the other network's onAdLoaded does.
     */
    private com.google.android.gms.ads.AdListener adListener = new com.google.android.gms.ads.AdListener() {
        @Override
        public void onAdLoaded() {
            adManager.adLoaded();
        }
    };


}
