/*
 * Checks how the licence gates the app's features. Without a licence record, gated actions show
 * the feature dialog and the ad stays visible; with a PURCHASED record in LicenseDatabase, the
 * same actions open and the ad is GONE. It also covers an unreadable licence database, the
 * purchase flow against StoreStandIn, and the what's-new dialog that appears once per app version.
 * The helpers build the main screen for an intent action, drive options menus, find the alert
 * dialog on top, and press OK on a grade 3 quiz. Purchases added to the store are cleared after
 * each test.
 */
package org.solvonex.recognizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.preference.Preference;

import com.android.vending.billing.StoreStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.solvonex.kanjirecognizer.detail.KanjiPreferencesFragment;
import org.solvonex.kanjirecognizer.detail.KanjiRecognizerPreferences;
import org.solvonex.kanjirecognizer.detail.RecognizeKanjiActivity;
import org.solvonex.kanjirecognizer.history.KrFavoritesAndHistory;
import org.solvonex.kanjirecognizer.quiz.KanjiQuizActivity;
import org.solvonex.kanjirecognizer.quiz.KanjiQuizConfiguration;
import org.solvonex.recognizer.billing.LicenseDatabase;
import org.solvonex.recognizer.billing.LicenseRecord;
import org.solvonex.recognizer.billing.PurchaseActivity;
import org.solvonex.recognizer.billing.iab.Inventory;

public class LicenceTest extends AppTestBase {
    /**
     * Intent action for starting the main screen with a send-to-Simeji button, which is itself a
     * licensed feature.
     */
    private static final String SIMEJI = "com.adamrocker.android.simeji.ACTION_INTERCEPT";

    private String sku;

    @Before
    public void setUp() throws Exception {
        install("handwriting-ja-combined-full.model", "kanji.db");
        // The licence manager's SKU is used both for saved licence records and for purchases put
        // into the store.
        sku = RecognizerApplication.getInstance().getLicenseManager().getSku();
    }

    @After
    public void emptyStore() {
        StoreStandIn.clearPurchasesForTest();
    }

    @Test
    public void unlicensedFeaturesShowTheFeatureDialogAndAds() throws Exception {
        RecognizeKanjiActivity main = start(Intent.ACTION_MAIN);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad).getVisibility());
        // The what's-new dialog appears on first start, so it is dismissed first; otherwise
        // dialog() would find it instead of the feature dialog.
        dialog().dismiss(); // what's new
        select(main, R.id.menu_favorites_history);
        assertFeatureDialog(R.string.feature_history);
        select(main, R.id.menu_search);
        assertFeatureDialog(R.string.feature_search);

        RecognizeKanjiActivity ime = start(SIMEJI);
        ime.findViewById(R.id.send_to_simeji_button).performClick();
        assertFeatureDialog(R.string.feature_simeji);
        assertFalse(ime.isFinishing());

        KanjiQuizConfiguration quiz = fullQuiz();
        assertFeatureDialog(R.string.feature_full_quiz);
        // Null shows that the refused quiz started no activity.
        assertNull(shadowOf(quiz).getNextStartedActivity());

        // False means the settings screen refused to turn on the database preference.
        assertFalse(useSodDb());
        assertFeatureDialog(R.string.feature_sod_db);
    }

    @Test
    public void licensedFeaturesOpenAndAdsHide() throws Exception {
        LicenseDatabase.getInstance(app).saveRecord(
                new LicenseRecord(LicenseRecord.State.PURCHASED, "order", "token", sku, 1L, null));
        RecognizeKanjiActivity main = start(Intent.ACTION_MAIN);
        assertEquals(View.GONE, main.findViewById(R.id.ad).getVisibility());
        dialog().dismiss(); // what's new
        select(main, R.id.menu_favorites_history);
        assertStarted(main, KrFavoritesAndHistory.class);
        select(main, R.id.menu_search);
        // Search opens without any alert dialog.
        assertNull(showing());

        RecognizeKanjiActivity ime = start(SIMEJI);
        ime.findViewById(R.id.send_to_simeji_button).performClick();
        // Licensed, the send button returns RESULT_OK and finishes the screen.
        assertTrue(ime.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(ime).getResultCode());

        assertStarted(fullQuiz(), KanjiQuizActivity.class);

        // Registers StatFs figures for the storage path, so space queries on it get answers.
        ShadowStatFs.registerStats(STORAGE, 100000, 100000, 100000);
        // Licensed but with no stroke order database installed, the change is still refused, and a
        // download dialog is offered instead.
        assertFalse(useSodDb()); // not installed yet: the download is offered
        assertEquals(app.getString(R.string.sod_db_download_title), shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void corruptLicenceDatabaseShowsLicenceCorrupted() throws Exception {
        File db = app.getDatabasePath("license.db");
        db.getParentFile().mkdirs();
        // Bytes that are not a database, so opening the licence database fails.
        Files.write(db.toPath(), "not a database".getBytes());
        RecognizeKanjiActivity main = start(Intent.ACTION_MAIN);
        // The ad stays visible, so an unreadable licence database counts as unlicensed.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ad).getVisibility());
        dialog().dismiss(); // what's new
        select(main, R.id.menu_favorites_history);
        assertEquals(app.getString(R.string.license_corrupted_message), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void storeAnswersUnpaidAndUnverifiedPurchasesAreRefused() throws Exception {
        RecognizeKanjiActivity main = start(Intent.ACTION_MAIN);
        // Waits until the database restore has finished before the store is queried.
        idleUntil(() -> PreferencesBase.isDatabaseRestored(app));
        // A one-element array lets the callback pass its inventory out of the lambda; a failed
        // query leaves null, and the wait below would time out.
        Inventory[] answer = new Inventory[1];
        main.iabHelper.queryInventoryAsync((result, inventory) -> answer[0] = result.isSuccess() ? inventory : null);
        idleUntil(() -> answer[0] != null);
        assertNull(answer[0].getPurchase(sku));
        assertFalse(RecognizerApplication.getInstance().getLicenseManager().isLicensed());

        // Getting the full version from the feature dialog: the store answers unpaid.
        dialog().dismiss(); // what's new
        select(main, R.id.menu_favorites_history);
        // The positive button of the feature dialog leads to the upgrade intent.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent upgrade = shadowOf(main).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".UPGRADE", upgrade.getAction());
        PurchaseActivity purchase = Robolectric.buildActivity(PurchaseActivity.class, upgrade).setup().get();
        // The purchase screen's message is the first child of its content view.
        TextView message = (TextView) ((ViewGroup) purchase.findViewById(android.R.id.content)).getChildAt(0);
        idleUntil(() -> message.getText().toString().equals(app.getString(R.string.purchase_not_completed, "Not purchased")));
        assertFalse(RecognizerApplication.getInstance().getLicenseManager().isLicensed());

        // A purchase that a test puts into the store: the app has no store key, so its start refuses it.
        String json = "{\"orderId\":\"1\",\"productId\":\"" + sku + "\",\"purchaseTime\":1,\"purchaseState\":0}";
        StoreStandIn.addPurchaseForTest(sku, json, "c2lnbmF0dXJl");
        start(Intent.ACTION_MAIN);
        // Refusal shows up as a log entry under the tag "Security"; the test waits for it, then
        // checks that the app is still unlicensed.
        idleUntil(() -> !ShadowLog.getLogsForTag("Security").isEmpty());
        assertFalse(RecognizerApplication.getInstance().getLicenseManager().isLicensed());
    }

    @Test
    public void aboutShowsVersionAndWhatsNewShowsOncePerVersion() throws Exception {
        RecognizeKanjiActivity main = start(Intent.ACTION_MAIN);
        // On the first start, the dialog title carries the current version name, "1.0".
        assertEquals(app.getString(R.string.whats_new_title, "1.0"), shadowOf(dialog()).getTitle().toString());
        dialog().dismiss();
        select(main, R.id.menu_about);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("Kanji Recognizer 1.0", ((TextView) about.findViewById(R.id.aboutByText)).getText().toString());

        start(Intent.ACTION_MAIN);
        // A second start with the same version shows no alert.
        assertNull(showing());
        // Raising versionName in the package manager makes the next start count as a new version.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        start(Intent.ACTION_MAIN);
        assertEquals(app.getString(R.string.whats_new_title, "1.1"), shadowOf(dialog()).getTitle().toString());
    }

    private RecognizeKanjiActivity start(String action) {
        RecognizeKanjiActivity a = Robolectric.buildActivity(RecognizeKanjiActivity.class, new Intent(action)).setup().get();
        shadowOf(app).clearNextStartedActivities(); // the permission request
        return a;
    }

    private static void select(Activity activity, int itemId) {
        // The popup is used only to get a Menu for the activity to fill; it is never shown.
        PopupMenu popup = new PopupMenu(activity, activity.getWindow().getDecorView());
        activity.onCreateOptionsMenu(popup.getMenu());
        activity.onOptionsItemSelected(popup.getMenu().findItem(itemId));
    }

    private static KanjiQuizConfiguration fullQuiz() {
        KanjiQuizConfiguration quiz = Robolectric.setupActivity(KanjiQuizConfiguration.class);
        ((Spinner) quiz.findViewById(R.id.gradeSpinner)).setSelection(2); // grade 3
        quiz.findViewById(R.id.okButton).performClick();
        return quiz;
    }

    private static boolean useSodDb() {
        KanjiRecognizerPreferences settings = Robolectric.setupActivity(KanjiRecognizerPreferences.class);
        KanjiPreferencesFragment f = (KanjiPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.container);
        Preference sod = f.findPreference("pref_use_sod_db");
        // Calls the preference's change handler directly with true; the return value says whether
        // the change would be accepted.
        return f.onPreferenceChange(sod, true);
    }

    /** The alert showing on top (progress dialogs aside), or null. */
    private static AlertDialog showing() {
        AlertDialog top = null;
        // Keeps the last match in the shown order, that is, the most recently shown alert that is
        // still showing.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && !(d instanceof ProgressDialog)) {
                top = (AlertDialog) d;
            }
        }
        return top;
    }

    private static AlertDialog dialog() {
        assertNotNull("a dialog is showing", showing());
        // The second call finds the same dialog the assertion just checked.
        return showing();
    }

    private void assertFeatureDialog(int featureNameId) {
        // The expected message is the not-available text with the feature's name filled in; the
        // dialog is dismissed afterwards so later checks start clean.
        assertEquals(app.getString(R.string.feature_not_available_message, app.getString(featureNameId)),
                shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
    }

    private static void assertStarted(Activity from, Class<?> expected) {
        // Compares the class name of the next intent the activity started.
        assertEquals(expected.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }
}
