/*
 * Tests the favourites and history screen, fed by kanji lookups. lookup runs KanjiLookupTask as
 * the draw screen does; each lookup adds a history entry and returns the star of the details
 * screen it opens. The first test builds two favourites and three history entries, then checks
 * both tabs, the CSV and .apkg exports, and a backup, delete and import round trip. The second
 * checks that the star follows the favourites across lookups and that import without a backup
 * changes nothing. start first removes history.db and the export folder, then stores a purchase.
 */
package org.solvonex.kanjirecognizer.history;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solvonex.kanjirecognizer.detail.KanjiDatabase;
import org.solvonex.kanjirecognizer.detail.KanjiEntryDetail;
import org.solvonex.kanjirecognizer.detail.KanjiLookupTask;
import org.solvonex.kanjirecognizer.detail.KanjiSearchTest;
import org.solvonex.kanjirecognizer.detail.RecognizeKanjiActivity;
import org.solvonex.recognizer.AppTestBase;
import org.solvonex.recognizer.PreferencesBase;
import org.solvonex.recognizer.R;
import org.solvonex.recognizer.history.HistoryDatabase;

public class KrFavoritesAndHistoryTest extends AppTestBase {

    @Test
    public void lookupsStarsExportsAndBackup() throws Exception {
        RecognizeKanjiActivity main = start();
        String[] kanji = {"日", "月", "火"};
        // Stars only the first two lookups, so 日 and 月 become favourites and 火 is only in history.
        for (int i = 0; i < kanji.length; i++) {
            CheckBox star = lookup(main, kanji[i]);
            if (i < 2) {
                star.performClick();
            }
        }
        shadowOf(main).clickMenuItem(R.id.menu_favorites_history);
        KrFavoritesAndHistory screen = follow(main, KrFavoritesAndHistory.class);
        ListView list = screen.findViewById(android.R.id.list);
        // The screen opens on favourites with 2 rows; the history tab lists all 3 lookups.
        assertEquals(2, list.getAdapter().getCount());
        screen.findViewById(R.id.history_tab).performClick();
        assertEquals(3, list.getAdapter().getCount());

        // Item 0 of the export dialog writes CSV; only the 2 favourites are exported, so the file
        // holds a header and 2 rows.
        File csv = export(screen, 0, ".csv");
        List<String[]> rows = new CSVReader(new FileReader(csv)).readAll();
        assertEquals(3, rows.size());
        assertArrayEquals(app.getResources().getStringArray(R.array.kanji_csv_headers), rows.get(0));
        // newest first: 月 then 日; on readings, kun readings, ..., meanings
        assertEquals("月", rows.get(1)[0]);
        assertTrue(rows.get(1)[1], rows.get(1)[1].contains("ゲツ"));
        assertTrue(rows.get(1)[7], rows.get(1)[7].contains("moon"));
        assertEquals("日", rows.get(2)[0]);
        assertTrue(rows.get(2)[1], rows.get(2)[1].contains("ニチ"));
        assertTrue(rows.get(2)[7], rows.get(2)[7].contains("sun"));

        // Item 1 writes a zip whose collection.anki2 entry is a SQLite database; it is copied out
        // so it can be opened.
        File apkg = export(screen, 1, ".apkg");
        File collection = new File(app.getCacheDir(), "check.anki2");
        try (ZipFile zip = new ZipFile(apkg)) {
            Files.copy(zip.getInputStream(zip.getEntry("collection.anki2")), collection.toPath());
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(collection.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        List<String> notes = new ArrayList<>();
        try (Cursor c = db.rawQuery("select flds from notes order by id", null)) {
            while (c.moveToNext()) {
                notes.add(c.getString(0).split("\u001f")[0]);
            }
        }
        db.close();
        assertEquals(List.of("月", "日"), notes);

        shadowOf(screen).clickMenuItem(R.id.menu_backup);
        // The backup covers both lists, 2 favourites and 3 history entries, as its toast reports.
        idleUntil(() -> "Backed up 2 favorites and 3 history entries".equals(ShadowToast.getTextOfLatestToast()));
        // Delete empties the shown history list; import then restores all 3 entries from the
        // backup.
        shadowOf(screen).clickMenuItem(R.id.menu_delete);
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.menu_import);
        idleUntil(() -> list.getAdapter().getCount() == 3);
        // The first history row is 火, the newest lookup.
        assertEquals("火", HistoryDatabase.readEntry((Cursor) list.getAdapter().getItem(0)).getCharCode());
    }

    @Test
    public void starFollowsTheFavouritesAndRestoreNeedsABackup() throws Exception {
        RecognizeKanjiActivity main = start();
        HistoryDatabase history = HistoryDatabase.getInstance(main);
        // Each lookup's star shows whether 日 is a favourite; clicking it toggles that.
        for (boolean expected : new boolean[]{false, true, false}) {
            CheckBox star = lookup(main, "日");
            assertEquals(expected, star.isChecked());
            star.performClick();
            assertEquals(!expected, history.findFavoriteId("日") != null);
        }
        shadowOf(main).clickMenuItem(R.id.menu_favorites_history);
        KrFavoritesAndHistory screen = follow(main, KrFavoritesAndHistory.class);
        // The favourites tab shows 日, the only favourite left after three clicks.
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
        shadowOf(screen).clickMenuItem(R.id.menu_import);
        // With no backup found, import shows a toast and leaves the single favourite in place.
        idleUntil(() -> "No backup found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    /** The draw screen, licensed, on a storage without history or exports. */
    private RecognizeKanjiActivity start() throws Exception {
        File dir = new File(STORAGE, "kanjirecognizer");
        // Removing history.db and the export folder makes the counts in the toasts depend only on
        // this test's lookups.
        new File(dir, "history.db").delete();
        PreferencesBase.deleteRecursively(new File(dir, "export"));
        install("handwriting-ja-combined-full.model", "kanji.db");
        KanjiSearchTest.license();
        return Robolectric.buildActivity(RecognizeKanjiActivity.class).setup().get();
    }

    /** Looks up a kanji as the draw screen does; returns the star of the details screen it opens. */
    private static CheckBox lookup(RecognizeKanjiActivity main, String kanji) throws InterruptedException {
        // Runs the task directly with the shared database instances; it ends by starting
        // KanjiEntryDetail, which is awaited before following.
        new KanjiLookupTask(main, KanjiDatabase.getInstance(main), HistoryDatabase.getInstance(main)).execute(kanji);
        idleUntil(() -> KanjiSearchTest.started(main, KanjiEntryDetail.class));
        return follow(main, KanjiEntryDetail.class).findViewById(R.id.star_kanji);
    }

    /** Picks an item of the export dialog; returns the file named in the result toast. */
    private static File export(KrFavoritesAndHistory screen, int item, String suffix) throws InterruptedException {
        // The toast "Exported 2 favorites to <path>" carries the written file, so the path is the
        // text after the prefix, once the toast ends with the expected suffix.
        shadowOf(screen).clickMenuItem(R.id.menu_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        String prefix = "Exported 2 favorites to ";
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(prefix)
                && ShadowToast.getTextOfLatestToast().endsWith(suffix));
        return new File(ShadowToast.getTextOfLatestToast().substring(prefix.length()));
    }
}
