/*
 * Runs one download session. onCreate reads the requested resource name and the message to show,
 * and the button starts a DownloadTask. The task asks the resource manager which files that name
 * stands for and fetches them one after another through downloadFile, reporting a per-file
 * percentage to the progress bar and text. On success, downloadFinished records the model choice
 * or the stroke order flag, then either restarts the recognizer (package) or returns RESULT_OK
 * (single file). On failure the reason is shown and the button is re-enabled for a retry. The task
 * field links the running task to the activity so that onDestroy can cancel it.
 */
package org.solvonex.kanjirecognizer.detail;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import app.resources.ViewIds;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.ResourceManager;

/**
 * Downloads a resource package (started by the recognizer, which is started again afterwards) or a
 * single file (started by the settings, which get RESULT_OK back) from the resource server into the
 * storage directory. Each file is written to "name.part" and renamed only when complete.
 */
public class KrResourceDownloader extends AppCompatActivity {
    private static final String TAG = KrResourceDownloader.class.getSimpleName();

    public static final String EXTRA_NEEDED_RESOURCES = "org.solvonex.recognizer.neededResources";
    public static final String EXTRA_DOWNLOAD_MESSAGE = "org.solvonex.recognizer.resourceDownloadMessage";

    /**
     * Used for both the connect and the read timeout. A read that stalls longer than 30 seconds
     * throws and fails the whole download.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * Each read fills at most 64 KiB, and the progress listener is called once per read.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    private String neededResources;
    private Button downloadButton;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Non-null only while a download runs: onPostExecute clears it and onDestroy cancels it.
     */
    private DownloadTask task;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resource_downloader);
        // Either a package name or a single file name; startDownload expands it into a file list
        // through ResourceManager.getFiles.
        neededResources = getIntent().getStringExtra(EXTRA_NEEDED_RESOURCES);
        TextView messageText = findViewById(ViewIds.downloadResourcesMessageText);
        messageText.setText(getIntent().getStringExtra(EXTRA_DOWNLOAD_MESSAGE));
        progressBar = findViewById(ViewIds.progressBar);
        progressText = findViewById(ViewIds.progressText);
        downloadButton = findViewById(ViewIds.downloadButton);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startDownload();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (task != null) {
            // cancel(true) interrupts the worker thread. downloadFile notices the interrupt after
            // its next read and throws, which deletes the part file. A cancelled AsyncTask does
            // not call onPostExecute.
            task.cancel(true);
        }
    }

    private void startDownload() {
        List<String> files;
        try {
            // An unknown resource name throws IllegalArgumentException. Its message is shown, and
            // nothing is downloaded.
            files = RecognizerApplication.getInstance().getResourceManager().getFiles(neededResources);
        } catch (IllegalArgumentException e) {
            showFailure(e.getMessage());
            return;
        }
        File dir = KanjiRecognizerPreferences.getStorageDirectory(this);
        String baseUrl = PreferencesBase.getResourceServerUrl(this);
        // Disabled so that a second tap cannot start a parallel task; showFailure enables it
        // again.
        downloadButton.setEnabled(false);
        progressBar.setProgress(0);
        progressText.setText("");
        task = new DownloadTask(files, dir, baseUrl);
        task.execute();
    }

    private void showFailure(String reason) {
        String text = getString(R.string.download_failed, reason);
        progressText.setText(text);
        downloadButton.setEnabled(true);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    private void downloadFinished() {
        Toast.makeText(this, R.string.download_complete, Toast.LENGTH_SHORT).show();
        ResourceManager resourceManager = RecognizerApplication.getInstance().getResourceManager();
        // The selectable model file names. Any downloaded file that appears in this list can
        // become the chosen model.
        List<String> models = Arrays.asList(getResources().getStringArray(R.array.model_files));
        File dir = KanjiRecognizerPreferences.getStorageDirectory(this);
        // Example: the package lists "a.db" and "b.model", where only "b.model" is in model_files,
        // and the chosen model file is not in the storage directory. The loop below then sets
        // pref_kr_model to "b.model".
        if (resourceManager.isPackage(neededResources)) {
            // The package brings its own model; use it when the chosen one is not on disk, so the
            // recognizer does not ask for a download again.
            if (!new File(dir, KanjiRecognizerPreferences.getModelName(this)).exists()) {
                // The first listed file that is a known model wins; the break stops the search
                // there.
                for (String file : resourceManager.getFiles(neededResources)) {
                    if (models.contains(file)) {
                        PreferencesBase.getPreferencesEditor(this)
                                .putString(KanjiRecognizerPreferences.PREF_KR_MODEL, file).commit();
                        break;
                    }
                }
            }
            // A replaced kanji.db is only seen once the open connection is closed.
            KanjiDatabase.getInstance(this).close();
            // The recognizer is started again with the new files, and finish() below closes this
            // screen.
            startActivity(new Intent(this, RecognizeKanjiActivity.class));
        } else {
            // A single model file becomes the chosen model at once. For example, downloading
            // "handwriting-ja-combined-full.model" stores that name in pref_kr_model.
            if (models.contains(neededResources)) {
                PreferencesBase.getPreferencesEditor(this)
                        .putString(KanjiRecognizerPreferences.PREF_KR_MODEL, neededResources).commit();
            } else if (KanjiRecognizerPreferences.STROKE_ORDER_DB.equals(neededResources)) {
                PreferencesBase.getPreferencesEditor(this)
                        .putBoolean(KanjiRecognizerPreferences.PREF_USE_SOD_DB, true).commit();
            }
            // Only a successful download reports RESULT_OK to the settings screen. Leaving early
            // keeps the default RESULT_CANCELED.
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Downloads one file to dir/name.part, checks its length against Content-Length and renames it
     * to dir/name. The part file is deleted on any failure.
     */
    static void downloadFile(String url, File dir, String name, ProgressListener listener) throws IOException {
        File target = new File(dir, name);
        File part = new File(dir, name + ".part");
        HttpURLConnection conn = null;
        boolean done = false;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // getResponseCode sends the request and waits for the status. Any status other than
            // 200 fails, so a 404 for "x.model" throws "x.model: HTTP 404".
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(String.format("%s: HTTP %d", name, code));
            }
            // -1 when the server sends no Content-Length header.
            long length = conn.getContentLengthLong();
            long received = 0;
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("download cancelled");
                    }
                    out.write(buffer, 0, n);
                    received += n;
                    // Called on the worker thread; DownloadTask's listener converts it into
                    // publishProgress calls.
                    listener.onProgress(received, length);
                }
            } finally {
                // Both streams are closed even when the loop throws. The output is closed first,
                // so the part file is complete before the length check.
                out.close();
                in.close();
            }
            // With a known length, any mismatch fails; for example, 900 of 1000 bytes throws
            // "received 900 of 1000 bytes". With an unknown length (-1), only an empty body fails.
            if (length >= 0 ? received != length : received == 0) {
                throw new IOException(String.format("%s: received %d of %d bytes", name, received, length));
            }
            // The real name appears only after the length check passed, so a truncated file never
            // carries the target name.
            if (!part.renameTo(target)) {
                throw new IOException("cannot rename " + part.getAbsolutePath());
            }
            done = true;
        } finally {
            // done is still false after any exception, so the partial file is removed. A failed
            // delete is only logged and does not replace the original exception.
            if (!done && part.exists() && !part.delete()) {
                Log.w(TAG, "could not delete " + part.getAbsolutePath());
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    interface ProgressListener {
        void onProgress(long received, long length);
    }

    /**
     * The String result is the failure reason, or null on success. Each progress update is a pair
     * of the file index and the percentage.
     */
    private class DownloadTask extends AsyncTask<Void, Integer, String> {
        private final List<String> files;
        private final File dir;
        private final String baseUrl;

        DownloadTask(List<String> files, File dir, String baseUrl) {
            this.files = files;
            this.dir = dir;
            this.baseUrl = baseUrl;
        }

        /** @return null on success, otherwise the reason of the failure */
        @Override
        protected String doInBackground(Void... params) {
            // Creates the storage directory, including its parents, before the first file. If that
            // fails, the task stops with a localized reason.
            if (!dir.isDirectory() && !dir.mkdirs()) {
                return getString(R.string.sd_file_create_failed);
            }
            for (int i = 0; i < files.size(); i++) {
                // A final copy of the loop index, so the anonymous listener can capture it.
                final int index = i;
                String name = files.get(i);
                Log.d(TAG, "downloading " + baseUrl + name + " to " + dir.getAbsolutePath());
                try {
                    downloadFile(baseUrl + name, dir, name, new ProgressListener() {
                        // Per file and starting at -1, so the first callback, even at 0%, is
                        // always published.
                        private int lastPercent = -1;

                        public void onProgress(long received, long length) {
                            // Multiplying before dividing keeps small fractions: 32768 of 1048576
                            // bytes gives 3268 * 100 / ... wait, 3276800 / 1048576 = 3. With an
                            // unknown length the percentage stays 0.
                            int percent = length > 0 ? (int) (received * 100 / length) : 0;
                            // Publishes only when the whole percentage changes, so the UI gets
                            // roughly one update per percent instead of one per 64 KiB read.
                            if (percent != lastPercent) {
                                lastPercent = percent;
                                publishProgress(index, percent);
                            }
                        }
                    });
                } catch (IOException e) {
                    Log.w(TAG, "download of " + name + " failed: " + e, e);
                    // The first failing file ends the loop. Files already downloaded before it
                    // stay under their final names.
                    return e.getMessage() != null ? e.getMessage() : e.toString();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int index = values[0];
            int percent = values[1];
            progressBar.setProgress(percent);
            // The index is shown 1-based, so the second of three files appears as 2 of 3.
            progressText.setText(getString(R.string.download_progress, files.get(index), index + 1, files.size(), percent));
        }

        @Override
        protected void onPostExecute(String error) {
            // Cleared before the early return, so onDestroy does not try to cancel a task that has
            // already finished.
            task = null;
            // Once the activity is finishing or destroyed, its views are not updated and no
            // activity is started.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            if (error == null) {
                downloadFinished();
            } else {
                showFailure(error);
            }
        }
    }
}
