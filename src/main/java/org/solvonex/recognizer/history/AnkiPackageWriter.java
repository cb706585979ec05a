/*
 * Builds an Anki import package from history entries. write first has writeCollection build an
 * SQLite collection in a uniquely named temporary file, all in one transaction: the schema, one
 * col row whose JSON columns describe a "Kanji" note type and the target deck, and one note plus
 * one new card per entry. write then zips that file as collection.anki2 beside an empty media map
 * and deletes the temporary files whatever the outcome. Model, deck, note and card ids all derive
 * from a single timestamp.
 */
package org.solvonex.recognizer.history;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes an Anki package (.apkg): a zip holding "collection.anki2", an SQLite database in the
 * Anki collection schema with one note (and one card) per entry, and an empty "media" map.
 * Note fields: kanji, reading, meaning, then any extra fields (left empty).
 */
public class AnkiPackageWriter {

    /**
     * Run in this order on an empty database; the tables are created before the indexes that refer
     * to them.
     */
    private static final String[] SCHEMA = {
            "create table col (id integer primary key, crt integer not null, mod integer not null,"
                    + " scm integer not null, ver integer not null, dty integer not null,"
                    + " usn integer not null, ls integer not null, conf text not null,"
                    + " models text not null, decks text not null, dconf text not null,"
                    + " tags text not null)",
            "create table notes (id integer primary key, guid text not null, mid integer not null,"
                    + " mod integer not null, usn integer not null, tags text not null,"
                    + " flds text not null, sfld integer not null, csum integer not null,"
                    + " flags integer not null, data text not null)",
            "create table cards (id integer primary key, nid integer not null, did integer not null,"
                    + " ord integer not null, mod integer not null, usn integer not null,"
                    + " type integer not null, queue integer not null, due integer not null,"
                    + " ivl integer not null, factor integer not null, reps integer not null,"
                    + " lapses integer not null, left integer not null, odue integer not null,"
                    + " odid integer not null, flags integer not null, data text not null)",
            "create table revlog (id integer primary key, cid integer not null, usn integer not null,"
                    + " ease integer not null, ivl integer not null, lastIvl integer not null,"
                    + " factor integer not null, time integer not null, type integer not null)",
            "create table graves (usn integer not null, oid integer not null, type integer not null)",
            "create index ix_notes_usn on notes (usn)",
            "create index ix_cards_usn on cards (usn)",
            "create index ix_cards_nid on cards (nid)",
            "create index ix_cards_sched on cards (did, queue, due)",
            "create index ix_revlog_cid on revlog (cid)",
            "create index ix_notes_csum on notes (csum)"
    };

    /**
     * Source of the random note guids.
     */
    private final SecureRandom random = new SecureRandom();

    /**
     * Writes the package to out, building the collection in workDir. Returns the number of notes.
     */
    public int write(File out, File workDir, String deckName, List<HistoryEntry> entries,
                     String[] extraFields) throws IOException {
        // The nanosecond suffix keeps repeated or concurrent exports in the same workDir from
        // sharing a file.
        File collection = new File(workDir, "collection-" + System.nanoTime() + ".anki2");
        try {
            // The collection is fully written and closed before zipping, so the copy reads a
            // finished database.
            writeCollection(collection, deckName, entries, extraFields);
            ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out));
            try {
                zip.putNextEntry(new ZipEntry("collection.anki2"));
                Files.copy(collection.toPath(), zip);
                zip.closeEntry();
                zip.putNextEntry(new ZipEntry("media"));
                // An empty JSON object: the package carries no media files.
                zip.write("{}".getBytes("UTF-8"));
                zip.closeEntry();
            } finally {
                zip.close();
            }
        } catch (JSONException e) {
            // JSON errors while building the collection surface as IOException, so callers handle
            // a single exception type.
            throw new IOException("could not build Anki collection", e);
        } finally {
            // Runs on success and on failure, and also removes the rollback journal SQLite may
            // leave beside the file.
            collection.delete();
            new File(collection.getPath() + "-journal").delete();
        }
        // Equals the number of notes inserted, since writeCollection adds exactly one per entry or
        // throws.
        return entries.size();
    }

    private void writeCollection(File file, String deckName, List<HistoryEntry> entries,
                                 String[] extraFields) throws JSONException, IOException {
        final long now = System.currentTimeMillis();
        // Model and deck ids come from the same millisecond clock; for now = 5000 the model is
        // 5000 and the deck 5001.
        final long modelId = now;
        final long deckId = now + 1;
        String[] fieldNames = {"Kanji", "Reading", "Meaning"};
        // Three fixed fields plus the extras; null extras give 3.
        int numFields = fieldNames.length + (extraFields == null ? 0 : extraFields.length);

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.beginTransaction();
            for (String sql : SCHEMA) {
                db.execSQL(sql);
            }
            ContentValues col = new ContentValues();
            col.put("id", 1);
            // Milliseconds become seconds truncated to a whole day: now = 90,000,000 gives 90,000
            // s, rounded down to 86,400.
            col.put("crt", now / 1000 / 86400 * 86400);
            col.put("mod", now);
            col.put("scm", now);
            col.put("ver", 11);
            col.put("dty", 0);
            col.put("usn", 0);
            col.put("ls", 0);
            // nextPos is one past the last due position, since the cards below take due 1 to
            // entries.size().
            col.put("conf", new JSONObject().put("nextPos", entries.size() + 1)
                    .put("curDeck", deckId).put("curModel", Long.toString(modelId))
                    .put("activeDecks", new JSONArray().put(deckId)).toString());
            col.put("models", new JSONObject().put(Long.toString(modelId),
                    buildModel(modelId, deckId, fieldNames, extraFields, now)).toString());
            // A deck "1" named Default is written next to the export deck. Both use conf 1, the
            // options group defined in dconf below.
            col.put("decks", new JSONObject()
                    .put("1", buildDeck(1, "Default", now))
                    .put(Long.toString(deckId), buildDeck(deckId, deckName, now)).toString());
            col.put("dconf", new JSONObject().put("1", new JSONObject().put("id", 1)
                    .put("name", "Default").put("mod", 0).put("usn", 0).put("maxTaken", 60)
                    .put("autoplay", true).put("timer", 0).put("replayq", true)
                    .put("dyn", false)).toString());
            col.put("tags", "{}");
            db.insertOrThrow("col", null, col);

            // Position in the list; it sets both the note id offset and the card's due order.
            int pos = 0;
            for (HistoryEntry entry : entries) {
                String[] values = new String[numFields];
                values[0] = nonNull(entry.getCharCode());
                values[1] = nonNull(entry.getReading());
                values[2] = nonNull(entry.getMeaning());
                // Extra fields exist in the model but stay empty for every note.
                for (int i = 3; i < numFields; i++) {
                    values[i] = "";
                }
                // Note ids are consecutive from now, e.g. 5000, 5001, 5002. The note at pos 1
                // shares its number with deckId, but in a different table.
                long noteId = now + pos;
                ContentValues note = new ContentValues();
                note.put("id", noteId);
                // 64 random bits written in base 36, at most 13 characters.
                note.put("guid", new BigInteger(64, random).toString(36));
                note.put("mid", modelId);
                note.put("mod", now / 1000);
                note.put("usn", -1);
                note.put("tags", "");
                // Joins the fields with the U+001F unit separator, in model field order.
                note.put("flds", String.join("\u001f", values));
                // The sort field is field 0, matching sortf 0 in the model, and csum is computed
                // from the same text.
                note.put("sfld", values[0]);
                note.put("csum", checksum(values[0]));
                note.put("flags", 0);
                note.put("data", "");
                db.insertOrThrow("notes", null, note);

                ContentValues card = new ContentValues();
                // One card per note, so the card reuses the note's id.
                card.put("id", noteId);
                card.put("nid", noteId);
                card.put("did", deckId);
                card.put("ord", 0);
                card.put("mod", now / 1000);
                card.put("usn", -1);
                card.put("type", 0);
                card.put("queue", 0);
                // New cards are due from 1 upward, in history order.
                card.put("due", pos + 1);
                for (String zero : new String[]{"ivl", "factor", "reps", "lapses", "left", "odue",
                        "odid", "flags"}) {
                    card.put(zero, 0);
                }
                card.put("data", "");
                db.insertOrThrow("cards", null, card);
                pos++;
            }
            db.setTransactionSuccessful();
            // Ending the transaction here commits it. The finally block ends it only if it is
            // still open after an exception, which rolls it back.
            db.endTransaction();
        } finally {
            if (db.inTransaction()) {
                db.endTransaction();
            }
            db.close();
        }
    }

    private static JSONObject buildModel(long modelId, long deckId, String[] fieldNames,
                                         String[] extraFields, long now) throws JSONException {
        JSONArray flds = new JSONArray();
        int ord = 0;
        // Field ords run on across both arrays: Kanji 0, Reading 1, Meaning 2, then extras from 3.
        // A null extras array is skipped.
        for (String[] names : new String[][]{fieldNames, extraFields}) {
            if (names == null) {
                continue;
            }
            for (String name : names) {
                flds.put(new JSONObject().put("name", name).put("ord", ord++)
                        .put("sticky", false).put("rtl", false).put("font", "Arial")
                        .put("size", 20).put("media", new JSONArray()));
            }
        }
        // The front shows only Kanji and the back adds Reading and Meaning; extra fields appear on
        // neither side.
        JSONObject tmpl = new JSONObject().put("name", "Card 1").put("ord", 0)
                .put("qfmt", "<div class=kanji>{{Kanji}}</div>")
                .put("afmt", "{{FrontSide}}<hr id=answer>{{Reading}}<br>{{Meaning}}")
                .put("did", JSONObject.NULL).put("bqfmt", "").put("bafmt", "");
        return new JSONObject().put("id", modelId).put("name", "Kanji")
                .put("type", 0).put("mod", now / 1000).put("usn", -1).put("sortf", 0)
                .put("did", deckId).put("tmpls", new JSONArray().put(tmpl)).put("flds", flds)
                .put("css", ".card { font-size: 20px; text-align: center; }"
                        + " .kanji { font-size: 64px; }")
                .put("latexPre", "").put("latexPost", "").put("tags", new JSONArray())
                .put("vers", new JSONArray())
                .put("req", new JSONArray().put(new JSONArray().put(0).put("all")
                        .put(new JSONArray().put(0))));
    }

    private static JSONObject buildDeck(long id, String name, long now) throws JSONException {
        // The same [0, 0] array is used for all four counters; toString writes each occurrence out
        // separately.
        JSONArray today = new JSONArray().put(0).put(0);
        return new JSONObject().put("id", id).put("name", name).put("mod", now / 1000)
                .put("usn", -1).put("desc", "").put("dyn", 0).put("conf", 1).put("collapsed", false)
                .put("extendNew", 10).put("extendRev", 50).put("newToday", today)
                .put("revToday", today).put("lrnToday", today).put("timeToday", today);
    }

    /**
     * Null entry values become empty fields.
     */
    private static String nonNull(String s) {
        return s == null ? "" : s;
    }

    /** Anki's checksum: the first 8 hex digits of the field's SHA-1 as a number. */
    private static long checksum(String field) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(field.getBytes("UTF-8"));
            // SHA-1 yields 160 bits, and shifting right by 128 keeps the top 32, the first 8 hex
            // digits. A digest starting with bytes 2f d4 e1 c6 gives 802480582.
            return new BigInteger(1, digest).shiftRight(128).longValue();
        } catch (NoSuchAlgorithmException e) {
            // Rethrown so that checksum declares only IOException, like the rest of the writer.
            throw new IOException(e);
        }
    }
}
