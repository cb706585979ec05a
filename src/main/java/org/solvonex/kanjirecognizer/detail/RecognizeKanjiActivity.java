/*
 * Drives the kanji handwriting screen on top of the shared recognition activity. isInitialized
 * checks that the model file and a current kanji.db exist; if they do not, it sets which resource
 * package and message to use for the download. Once ready, init opens the kanji database and loads
 * radicals. Recognized characters and text searches both lead to the KanjiCandidates screen. When
 * an input method's intercept action starts the activity, chosen characters are collected in an
 * input panel and returned to the caller as a licensed "replace_key" result.
 */
package org.solvonex.kanjirecognizer.detail;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.solvonex.recognizer.R;
import app.resources.ViewIds;
import org.solvonex.kanjirecognizer.history.KrFavoritesAndHistory;
import org.solvonex.recognizer.CandidatesExtras;
import org.solvonex.recognizer.FeatureDialogs;
import org.solvonex.recognizer.HandwrittenCharacter;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.RecognizeActivityBase;
import org.solvonex.recognizer.history.HistoryDatabase;

public class RecognizeKanjiActivity extends RecognizeActivityBase {
  private static final String TAG = RecognizeKanjiActivity.class.getSimpleName();

  /**
   * Chooses between two wordings of the download message in isInitialized.
   */
  private static boolean isGingerbreadOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
  private String resourceDownloadMessage;


  private KanjiLookupTask detailsTask;
  private KanjiDatabase database;

  private LinearLayout simejiInputPanel;
  
  private TextView simejiInputText;
  private Button sendToSimejiButton;
  private Button clearButton;
  /**
   * Defaults to the full package; isInitialized switches it to the database-only update when just
   * the DB is outdated.
   */
  private String neededResourceName = "full-package";

  public RecognizeKanjiActivity() {
    // Starts from the default model, so the field is set before init replaces it with the stored
    // preference.
    currentModel = KanjiRecognizerPreferences.DEFAULT_MODEL;
  }

  private String getKanjiDbPath() {
    File storageDir = getModelDirectory();
    return new File(storageDir, "kanji.db").getAbsolutePath();
  }

  private void loadRadicals() {
    RadicalTable.getInstance().loadRadicals(this);
  }

  private boolean isKanjiDbPresent() {
    // Uses the same storage directory as KanjiDatabase, so this tells whether the file the
    // database opens exists.
    String dbName = getKanjiDbPath();
    return new File(dbName).exists();
  }

  private void bindViews() {
    simejiInputPanel = findViewById(ViewIds.simeji_input_panel);
    simejiInputText = findViewById(ViewIds.simeji_input_text);
    sendToSimejiButton = findViewById(ViewIds.send_to_simeji_button);
    // Views are null-checked because the current layout may lack them. Sending requires a license:
    // it returns the trimmed panel text as "replace_key" and finishes; otherwise a feature dialog
    // is shown.
    if (sendToSimejiButton != null)
      sendToSimejiButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          if (getLicenseManager().isLicensed(RecognizeKanjiActivity.this)) {
            Intent send = new Intent();
            send.putExtra("replace_key", simejiInputText.getText().toString().trim());
            setResult(Activity.RESULT_OK, send);
            finish();
          } else
            FeatureDialogs.createFeatureDialog(RecognizeKanjiActivity.this, R.string.feature_simeji, true).show();
        }
      });

    clearButton = findViewById(ViewIds.clear_button);
    if (clearButton != null)
      clearButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          simejiInputText.setText("");
        }
      });
  }

  @Override
  protected void checkForImeAction(Intent i) {
    String action = i.getAction();
    // This only sets the flag to true. The options menu is then invalidated so it is rebuilt for
    // the current mode.
    if (action != null && "com.adamrocker.android.simeji.ACTION_INTERCEPT".equals(action))
      calledFromIme = true;
    supportInvalidateOptionsMenu();
  }

  @Override
  public File getModelDirectory() {
    return KanjiRecognizerPreferences.getStorageDirectory(this);
  }

  @Override
  protected String getResourceDownloadMessage() {
    return resourceDownloadMessage;
  }

  @Override
  protected Class<?> getResourceDownloader() {
    return KrResourceDownloader.class;
  }


  @Override
  protected String getSelectedModel() {
    return KanjiRecognizerPreferences.getModelName(this);
  }

  @Override
  protected void init() {
    database = KanjiDatabase.getInstance(this);
    currentModel = getSelectedModel();
    Log.d(TAG, "current recognition model: " + currentModel);
    displayCurrentModel();
    loadRadicals();
    showWhatsNew();
  }

  @Override
  protected void initModel() {
    File modelDir = getModelDirectory();
    File modelFile = new File(modelPath());
    // The directory is created when missing. The recognizer and DB are initialized only if the
    // model file is already present, and a directory that cannot be created is reported with a
    // toast.
    if (modelDir.exists() || modelDir.mkdir()) {
      if (modelFile.exists())
        initRecognizerAndDb();
    }
    else
      Toast.makeText(this, R.string.sd_file_create_failed, Toast.LENGTH_SHORT).show();
  }

  @Override
  protected boolean isInitialized() {
    // The message is reset on each call, so a DB-update message from an earlier call is replaced
    // unless that case happens again below.
    resourceDownloadMessage = getResources().getString(isGingerbreadOrLater ? R.string.download_resources_message_gb : R.string.download_resources_message);

    String currentModel = getSelectedModel();
    // The checks run in order and stop at the first failure: model name, model file, DB file, DB
    // version. A name containing neither "full" nor "cmp", e.g. "basic.model", is treated as
    // outdated.
    boolean modelIsVeryOld = !(currentModel.contains("full") || currentModel.contains("cmp"));

    if (modelIsVeryOld) {
      Log.d(TAG, String.format("current model %s is deprecated, will install full model", currentModel));
      return false;
    }

    File modelFile = new File(getModelDirectory(), currentModel);
    if (!modelFile.exists()) {
      Log.d(TAG, String.format("current model %s file does not exist, will install full model", modelFile.getAbsolutePath()));
      return false;
    }

    if (!new File(getModelDirectory(), "kanji.db").exists()) {
      Log.d(TAG, "Kanji DB does not exist, will download resource package");
      return false;
    }
    int requiredDbVersion = 2;
    int currentDbVersion = 0;
    // SQLiteDiskIOException is a subclass of SQLiteException, so it must be caught first to get
    // its own log message. Either way the method returns false.
    try {
      currentDbVersion = KanjiDatabase.getInstance(getApplicationContext()).getVersion();
    }
    catch (SQLiteDiskIOException e) {
      Log.w(TAG, "IO exception reading database: " + e.getMessage(), e);
      return false;
    }
    catch (SQLiteException e) {
      Log.w(TAG, "kanji DB is corrupt: " + e.getMessage(), e);
      return false;
    }
    // Example: a DB reporting version 1 is below 2, so only the kanjidb-v2 package is requested,
    // with the update message, instead of the full package.
    if (currentDbVersion < requiredDbVersion) {
      Log.d(TAG, String.format("Need DB version %d, found version %d. Will download updated DB",
              requiredDbVersion, currentDbVersion));
      neededResourceName = "kanjidb-v2";
      resourceDownloadMessage = getResources().getString(R.string.download_upated_kanjidb_message);
      return false;
    }
    Log.d(TAG, "Found kanji DB version " + currentDbVersion);
    return true;
  }

  @Override
  protected String neededResources() {
    return neededResourceName;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 is the one showCandidatesActivity uses in IME mode. The chosen kanji is
    // passed straight back to this activity's caller, which closes this screen as well.
    if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // this means result was send from KanjiCandidates
      String kanjiFromList = data.getExtras().getString("replace_key");
      Intent send = new Intent();
      send.putExtra("replace_key", kanjiFromList);
      setResult(Activity.RESULT_OK, send);
      finish();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Views are re-bound only when the stored search-on-stroke setting differs from the cached
    // one, and the cached value is then updated.
    if (PreferencesBase.isSearchOnStroke(this) != searchOnStroke) {
      searchOnStroke = PreferencesBase.isSearchOnStroke(this);
      bindViews();
    }
    // The keyboard is hidden and the input panel shown only when an input method started the
    // activity.
    if (calledFromIme)
      hideKeyboard();
    if (simejiInputPanel != null)
      simejiInputPanel.setVisibility(calledFromIme ? View.VISIBLE : View.GONE);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Binding on each start reattaches the button listeners to the current views.
    bindViews();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void search(final String query) {
    new AsyncTask<Void, Void, String[]>() {
      @Override
      protected String[] doInBackground(Void... params) {
        // Any failure, including a missing or corrupt DB, is logged and yields null, so no
        // candidates screen is shown, only a message. No matches gives an empty array, which still
        // opens the candidates screen.
        String results[] = null;
        try {
          results = KanjiDatabase.getInstance(RecognizeKanjiActivity.this).searchKanji(query);
        }
        catch (Throwable e) {
          Log.e(TAG, "error searching: " + e.getMessage(), e);
        }
        return results;
      }

      @Override
      protected void onPreExecute() {
        showProgressDialog(R.string.searching);
      }

      @Override
      protected void onPostExecute(final String[] results) {
        dismissProgressDialog();
        if (results == null)
          Toast.makeText(RecognizeKanjiActivity.this, R.string.kanji_db_not_available, Toast.LENGTH_LONG).show();
        else {
          // The DB availability flag is checked again from the file, so the candidates screen
          // knows whether details can be shown.
          Intent intent = new Intent(RecognizeKanjiActivity.this, KanjiCandidates.class);
          Bundle bundle = new Bundle();
          bundle.putStringArray(CandidatesExtras.EXTRA_CANDIDATES, results);
          bundle.putBoolean("org.solvonex.recognizer.isDbAvailable", isKanjiDbPresent());
          intent.putExtras(bundle);
          startActivity(intent);
        }

      }
    }.execute();
  }


  @Override
  protected void sendToInputMethod(String ch) {
    if (ch == null)
      return;
    simejiInputText.append(ch);
    drawView.clear();
  }

  @Override
  public void showCandidatesActivity(final HandwrittenCharacter character) {
    Intent i = new Intent(this, KanjiCandidates.class);
    Bundle bundle = new Bundle();
    // The serialized character travels with its suggestions, so the candidates screen also has the
    // handwritten input. In IME mode an unlicensed user gets only a feature dialog and no
    // candidates screen.
    bundle.putStringArray(CandidatesExtras.EXTRA_CANDIDATES, character.getSuggestions());
    bundle.putBoolean("org.solvonex.recognizer.isDbAvailable", isKanjiDbPresent());
    bundle.putSerializable("org.solvonex.recognizer.hkrCharacter", character);
    i.putExtras(bundle);
    if (calledFromIme) {
      if (getLicenseManager().isLicensed(this)) {
        i.putExtra("org.solvonex.recognizer.calledFromSimeji", calledFromIme);
        startActivityForResult(i, 1);
      } else
        FeatureDialogs.createFeatureDialog(RecognizeKanjiActivity.this, R.string.feature_simeji).show();
    }
    else
      startActivity(i);
  }

  @Override
  protected void showDetails(String literal) {
    // Cancelling the previous lookup first keeps an older, slower result from arriving after the
    // newest one.
    if (detailsTask != null)
      detailsTask.cancel(true);
    detailsTask = new KanjiLookupTask(this, database, HistoryDatabase.getInstance(this));
    detailsTask.execute(literal);
  }

  @Override
  protected void showFavoritesAndHistory() {
    startActivity(new Intent(this, KrFavoritesAndHistory.class));
  }

  @Override
  protected void showSearchTips() {
  }

  @Override
  protected void showSettings() {
    startActivity(new Intent(this, KanjiRecognizerPreferences.class));
  }


}
