/*
 * Draws on the pad with synthetic touch events and checks which kanji the recognizer puts first.
 * It checks this both through the candidates screen and through the gallery shown when search on
 * stroke is on. Every start goes through ready, which answers the storage permission request the
 * screen makes and waits until no dialog is showing. After a recreate, the same request comes
 * again and must be answered again. The second test also checks the send flow for the intercept
 * action: it is refused without a purchase, and with one it returns the chosen text as the
 * activity result.
 */
package org.solvonex.kanjirecognizer.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseRecord;

/** Handwriting recognition through the launched app: draw on the pad, recognize, pick a candidate. */
public class RecognizeKanjiTest extends AppTestBase {

    /**
     * action becomes the launch intent's action, for example ACTION_MAIN for a plain start.
     */
    private ActivityController<RecognizeKanjiActivity> start(String action) throws Exception {
        install("handwriting-ja-combined-full.model", "kanji.db");
        ActivityController<RecognizeKanjiActivity> c = Robolectric.buildActivity(RecognizeKanjiActivity.class, new Intent(action)).setup();
        ready(c.get());
        return c;
    }

    /** Grants the storage permission the screen asks for, as the permission controller does, and waits for the model. */
    private static void ready(Activity a) throws Exception {
        // The permission request is a started intent, so taking it from the queue also leaves the
        // queue free for the start checks that follow.
        Intent request = shadowOf(a).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // Answers with the storage permission and result 0, which is
        // PackageManager.PERMISSION_GRANTED.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{0}));
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Sends 11 touch events from (x1, y1) to (x2, y2): DOWN at step 0, MOVE for steps 1 to 9 and
     * UP at step 10. Each point is a tenth further along and 10 ms later; for (40, 170) to (280,
     * 170), step 5 is at (160, 170).
     */
    private static void stroke(Activity a, int x1, int y1, int x2, int y2) {
        View pad = a.findViewById(R.id.kanji_draw_view);
        for (int i = 0; i <= 10; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            pad.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, x1 + (x2 - x1) * i / 10f, y1 + (y2 - y1) * i / 10f, 0));
        }
    }

    /** Presses recognize and follows the app to its candidates screen. */
    private static KanjiCandidates recognize(Activity a) throws Exception {
        a.findViewById(R.id.recognize_button).performClick();
        // Recognition ends by starting the candidates screen, so the test waits for that start
        // before following it.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return follow(a, KanjiCandidates.class);
    }

    /**
     * The first row holds the best candidate.
     */
    private static Object first(Activity candidates) {
        return ((ListView) candidates.findViewById(android.R.id.list)).getAdapter().getItem(0);
    }

    @Test
    public void drawnKanjiComeFirstAndOpenDetails() throws Exception {
        ActivityController<RecognizeKanjiActivity> controller = start(Intent.ACTION_MAIN);
        RecognizeKanjiActivity a = controller.get();
        // One horizontal stroke should give 一 first; the title must read as a count, such as "12
        // candidates".
        stroke(a, 40, 170, 280, 170);
        KanjiCandidates c = recognize(a);
        assertEquals("一", first(c));
        assertTrue(c.getTitle().toString(), c.getTitle().toString().matches("\\d+ candidates"));
        ListView list = c.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idleUntil(() -> shadowOf(c).peekNextStartedActivity() != null);
        assertTrue(follow(c, KanjiEntryDetail.class).getTitle().toString().contains("一"));

        // Each case clears the pad first so earlier strokes don't mix in: two horizontals give 二,
        // and a horizontal plus a vertical give 十.
        a.findViewById(R.id.clear_canvas_button).performClick();
        stroke(a, 80, 110, 240, 110);
        stroke(a, 40, 240, 280, 240);
        assertEquals("二", first(recognize(a)));

        a.findViewById(R.id.clear_canvas_button).performClick();
        stroke(a, 40, 150, 280, 150);
        stroke(a, 160, 40, 160, 320);
        assertEquals("十", first(recognize(a)));
        // a configuration change keeps the strokes and opens no candidates screen by itself; the
        // permission request it interrupted comes back empty and closes nothing
        a = controller.recreate().get();
        // The recreated activity repeats the permission request; answering it with CANCELED and no
        // data must not close the screen.
        shadowOf(a).receiveResult(shadowOf(a).peekNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(a.isFinishing());
        ready(a);
        // After granting, no start is queued, showing that the kept strokes did not open
        // candidates by themselves.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Removing the last stroke of 十 leaves the horizontal one, so recognition gives 一 again.
        a.findViewById(R.id.remove_last_stroke_button).performClick();
        assertEquals("一", first(recognize(a)));
    }

    @Test
    public void onStrokeGalleryFeedsSimejiSend() throws Exception {
        // Set before the activity starts, so the candidates gallery exists and fills after each
        // stroke.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_search_on_stroke", true).commit();
        ActivityController<RecognizeKanjiActivity> controller = start("com.adamrocker.android.simeji.ACTION_INTERCEPT");
        stroke(controller.get(), 40, 170, 280, 170);
        Gallery before = controller.get().findViewById(R.id.candidates_gallery);
        // Waits for the stroke to fill the gallery; the recreated screen must show the same first
        // item.
        idleUntil(() -> before.getAdapter() != null && before.getAdapter().getCount() > 0);
        RecognizeKanjiActivity a = controller.recreate().get();
        ready(a);
        Gallery gallery = a.findViewById(R.id.candidates_gallery);
        assertEquals("一", gallery.getAdapter().getItem(0));
        // Picking the item puts 一 into the input text and empties both the pad and the strip.
        gallery.performItemClick(null, 0, 0);
        assertEquals("一", ((TextView) a.findViewById(R.id.simeji_input_text)).getText().toString());
        assertEquals("strip emptied with the pad", 0, gallery.getAdapter().getCount());

        View send = a.findViewById(R.id.send_to_simeji_button);
        send.performClick();
        // Without a stored purchase, send shows the feature dialog and the screen stays open.
        assertFalse("unlicensed: feature dialog", a.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LicenseDatabase.getInstance(app).saveRecord(new LicenseRecord(LicenseRecord.stateFor(0), "order", "token",
                RecognizerApplication.getInstance().getLicenseManager().getSku(), System.currentTimeMillis(), null));
        send.performClick();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // After the purchase, the same click finishes with RESULT_OK and the text under
        // "replace_key".
        assertEquals("一", shadowOf(a).getResultIntent().getStringExtra("replace_key"));
    }
}
