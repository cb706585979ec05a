/*
 * Prepares each test: it mounts external storage at target/storage, starts two local Python HTTP
 * servers, and points the resource and stroke order server preferences at their ports. The ports
 * are kept in the system properties stub.resources and stub.sod, so later tests in the same JVM
 * reuse the servers already running. install copies prepared files into storage. idleUntil
 * alternates main looper runs with real sleeps, for work done on background threads. follow builds
 * the activity the given one started. After each test, the @After hook waits until no AsyncTask
 * thread is busy.
 */
package org.solvonex.recognizer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Base of the app's tests: the storage is mounted at target/storage, the stand-in servers in stubs/
 * run on free ports of this machine (started once per JVM; their data is built under
 * target/stub-data) and the app's server settings point at them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Where the Python preparation step writes the files that install copies and the resource
     * server serves.
     */
    protected static final File DATA = new File("target/stub-data").getAbsoluteFile();
    protected static final File STORAGE = new File("target/storage").getAbsoluteFile();
    /**
     * Stroke data directory under stubs/node_modules, passed to both the preparation step and the
     * stroke order server.
     */
    protected static final String HWD = new File("stubs/node_modules/hanzi-writer-data").getAbsolutePath();

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        startServers();
        // commit writes synchronously, so both URLs are set before the test builds any activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_resource_server_url", "http://127.0.0.1:" + System.getProperty("stub.resources") + "/")
                .putString("pref_stroke_order_server_url", "http://127.0.0.1:" + System.getProperty("stub.sod") + "/kanji/")
                .commit();
    }

    /** Lets the background tasks a test started end in it, so no late result reaches the next test's screens. */
    @After
    public void finishBackgroundTasks() throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Waits on the executor's count of active threads; idleUntil fails the test if some task
        // never ends within its time limit.
        idleUntil(() -> tasks.getActiveCount() == 0);
    }

    /**
     * Synchronized, and stub.sod is set last, so a set stub.sod means both servers were started
     * and later calls return at once.
     */
    private static synchronized void startServers() throws Exception {
        if (System.getProperty("stub.sod") != null) {
            return;
        }
        // The data is built only when stroke-order.db is missing, so it stays between runs;
        // deleting that file under target/stub-data forces a rebuild.
        if (!new File(DATA, "stroke-order.db").exists()) {
            int rc = new ProcessBuilder("python3", "stubs/resource_server.py", "--prepare", "--dir", DATA.getPath(),
                    "--sod-data", HWD).inheritIO().start().waitFor();
            // A nonzero exit code from the preparation step fails the test.
            assertTrue("stub data built", rc == 0);
        }
        System.setProperty("stub.resources", Integer.toString(serve("stubs/resource_server.py", "--dir", DATA.getPath())));
        System.setProperty("stub.sod", Integer.toString(serve("stubs/sod_server.py", "--data", HWD)));
    }

    private static int serve(String script, String option, String dir) throws Exception {
        int port = freePort();
        Process p = new ProcessBuilder("python3", script, "--port", Integer.toString(port), option, dir)
                .redirectErrorStream(true).redirectOutput(new File("target/" + new File(script).getName() + ".log")).start();
        // The server process is killed when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // Tries to connect up to 100 times, 100 ms apart (about 10 s); the first connection that
        // succeeds shows the server is listening.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return port;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException(script + " did not start");
    }

    protected static int freePort() throws IOException {
        // Port 0 makes the system choose a free port; the socket is closed again before the number
        // is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Puts served files into the storage directory, as a finished download leaves them. */
    protected static void install(String... files) throws IOException {
        STORAGE.mkdirs();
        File dir = new File(STORAGE, "kanjirecognizer");
        dir.mkdirs();
        for (String f : files) {
            // REPLACE_EXISTING lets a test install a file that an earlier test already copied.
            Files.copy(new File(DATA, f).toPath(), new File(dir, f).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds with 25 ms sleeps, about 15 s plus the time spent idling. The
        // condition is checked after each idle, so a condition that already holds returns after a
        // single run of the looper.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(25);
        }
        fail("condition not reached");
    }

    /** Starts the activity that the given one asked for, as Android would. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("started " + expected.getSimpleName() + ": " + next,
                next != null && next.getComponent() != null && expected.getName().equals(next.getComponent().getClassName()));
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
