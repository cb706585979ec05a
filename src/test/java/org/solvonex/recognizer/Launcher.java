/*
 * Launches the main screen the way Android's launcher does, as a runnable walkthrough rather than
 * a check. If the main screen finishes at once, it follows to the resource downloader, presses
 * Download, waits for the downloader to finish and follows back to the main screen. It then prints
 * the visible view tree with ids and texts, and renders the decor view into a PNG file. The
 * environment is set up by AppTestBase, so the walkthrough works against the local servers.
 */
package org.solvonex.recognizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.solvonex.kanjirecognizer.detail.KrResourceDownloader;
import org.solvonex.kanjirecognizer.detail.RecognizeKanjiActivity;

/**
 * The README's start: launches RecognizeKanjiActivity as Android's launcher would, against the
 * stand-in servers. It follows the activities that the app itself starts (pressing Download on the
 * downloader, as a user would), then prints the screen's title and views and saves target/screen.png.
 * Run with -Dstorage=empty to start from an empty storage directory.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {
    @Test
    public void launch() throws Exception {
        // With -Dstorage=empty, the app's folder is removed, so the run begins with the download
        // step.
        if ("empty".equals(System.getProperty("storage"))) {
            PreferencesBase.deleteRecursively(new File(STORAGE, "kanjirecognizer"));
        }
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity activity = Robolectric.buildActivity(RecognizeKanjiActivity.class, main).setup().get();
        // A main screen that is already finishing right after setup has handed over to the
        // downloader.
        if (activity.isFinishing()) {
            KrResourceDownloader downloader = follow(activity, KrResourceDownloader.class);
            show(downloader);
            System.out.println("pressing Download");
            downloader.findViewById(R.id.downloadButton).performClick();
            // The downloader finishes when its download is done, and then starts the main screen
            // again.
            idleUntil(() -> downloader.isFinishing());
            activity = follow(downloader, RecognizeKanjiActivity.class);
        }
        // A condition that always holds runs the main looper exactly once, letting posted work
        // settle before printing.
        idleUntil(() -> true);
        show(activity);
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap rejects zero sizes, so an unmeasured view still gets a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void show(Activity activity) {
        System.out.println("screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
    }

    private static void print(View v, String indent) {
        // Views that are not visible are skipped together with all of their children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views with an id show its resource entry name, for example " #downloadButton".
        String id = v.getId() == View.NO_ID ? "" : " #" + v.getResources().getResourceEntryName(v.getId());
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + id + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                // Children are printed two spaces deeper than their parent.
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
