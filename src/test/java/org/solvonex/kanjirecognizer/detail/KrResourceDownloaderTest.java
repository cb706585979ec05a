/*
 * Tests the download screen that the draw screen hands over to when resources are missing or the
 * kanji database is too old. startFromRecognizer starts the draw screen and checks that it
 * finished. It also checks that KrResourceDownloader started with the expected needed-resources
 * value and message, and then presses download. assertDrawScreenOpens waits for the downloader to
 * finish, then checks database version 2 and a live draw screen. The failure test points the
 * resource-server preference at three bad endpoints in turn.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.R;

public class KrResourceDownloaderTest extends AppTestBase {
    private static final File DIR = new File(STORAGE, "kanjirecognizer");
    private static final String MODEL = "handwriting-ja-combined-full.model";

    /**
     * resources is the expected EXTRA_NEEDED_RESOURCES value and messageId the string shown on the
     * screen; the download is already started when the method returns.
     */
    private KrResourceDownloader startFromRecognizer(String resources, int messageId) {
        Activity recognizer = Robolectric.buildActivity(RecognizeKanjiActivity.class).setup().get();
        assertTrue(recognizer.isFinishing());
        KrResourceDownloader downloader = follow(recognizer, KrResourceDownloader.class);
        assertEquals(resources, downloader.getIntent().getStringExtra(KrResourceDownloader.EXTRA_NEEDED_RESOURCES));
        assertEquals(app.getString(messageId), text(downloader, R.id.downloadResourcesMessageText));
        downloader.findViewById(R.id.downloadButton).performClick();
        return downloader;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void assertDrawScreenOpens(KrResourceDownloader downloader) throws Exception {
        idleUntil(downloader::isFinishing);
        // Version 2 must hold both after a full download and after replacing a version 1 database.
        assertEquals(2, KanjiDatabase.getInstance(app).getVersion());
        RecognizeKanjiActivity draw = follow(downloader, RecognizeKanjiActivity.class);
        assertFalse(draw.isFinishing());
        assertNotNull(draw.findViewById(R.id.kanji_draw_view));
    }

    @Test
    public void emptyStorageDownloadsFullPackageAndOpensDrawScreen() throws Exception {
        // With the folder cleared, neither the model nor kanji.db exists, so the screen asks for
        // "full-package".
        PreferencesBase.deleteRecursively(DIR);
        KrResourceDownloader downloader = startFromRecognizer("full-package", R.string.download_resources_message_gb);
        assertDrawScreenOpens(downloader);
        assertTrue(new File(DIR, MODEL).length() > 0 && new File(DIR, "kanji.db").length() > 0);
    }

    @Test
    public void kanjiDbOlderThanVersion2IsReplaced() throws Exception {
        PreferencesBase.deleteRecursively(DIR);
        install(MODEL, "kanji.db");
        // Closes the shared database instance before opening the file directly, so the edit is
        // made with no other handle open on it.
        KanjiDatabase.getInstance(app).close();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(DIR, "kanji.db").getPath(), null, 0);
        // Setting the version row to 1 makes the draw screen ask for "kanjidb-v2", with the
        // updated-database message instead of the full-package one.
        db.execSQL("update version set version = 1");
        db.close();
        assertDrawScreenOpens(startFromRecognizer("kanjidb-v2", R.string.download_upated_kanjidb_message));
    }

    /** Server down, a missing file (404) and a body shorter than its Content-Length. */
    @Test
    public void failedDownloadShowsErrorAndLeavesNoPartFile() throws Exception {
        // Port 0 binds any free port. The thread answers one request with a 200 that promises
        // 100000 bytes but sends 5, giving a truncated body.
        ServerSocket shortServer = new ServerSocket(0);
        new Thread(() -> {
            // try-with-resources closes the connection after the short body, so the client sees
            // the stream end early.
            try (ServerSocket s = shortServer; Socket c = s.accept()) {
                c.getInputStream().read(new byte[4096]);
                c.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 100000\r\n\r\nshort".getBytes());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }).start();
        // In the order of the Javadoc: a freePort() port for the server-down case, the stub
        // server's /missing/ path for the 404, and the truncating server above.
        String[] urls = {"http://127.0.0.1:" + freePort() + "/",
                "http://127.0.0.1:" + System.getProperty("stub.resources") + "/missing/",
                "http://127.0.0.1:" + shortServer.getLocalPort() + "/"};
        for (String url : urls) {
            // Each case starts from an empty folder, with its URL committed before the draw screen
            // is built.
            PreferencesBase.deleteRecursively(DIR);
            PreferencesBase.getPreferencesEditor(app).putString("pref_resource_server_url", url).commit();
            KrResourceDownloader downloader = startFromRecognizer("full-package", R.string.download_resources_message_gb);
            // The download button is enabled again once the attempt has ended, so that is the
            // signal to check the outcome.
            idleUntil(() -> downloader.findViewById(R.id.downloadButton).isEnabled());
            assertTrue(url, text(downloader, R.id.progressText).startsWith("Download failed"));
            assertFalse(downloader.isFinishing());
            // An empty folder shows that no partly written file is left after any of the three
            // failures.
            assertEquals(url, 0, DIR.list().length);
        }
    }
}
