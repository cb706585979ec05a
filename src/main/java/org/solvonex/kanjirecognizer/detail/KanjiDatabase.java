/*
 * Reads kanji entries from a SQLite file named kanji.db in the app's storage directory, through
 * one shared instance. getCharacter first finds the main row by literal. It then runs one query
 * per related table, keyed by that row's id or literal, and fills in the same KanjiCharacter.
 * searchKanji and getKanjiByGrade return only literal strings. Each method closes its cursor in a
 * finally block, so early returns and exceptions leave no cursor open.
 */
package org.solvonex.kanjirecognizer.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class KanjiDatabase extends SqliteDatabaseBase {
  /**
   * Pattern.COMMENTS makes the regex ignore whitespace; these two patterns decide which table
   * searchKanji matches a term against.
   */
  private static final Pattern kanaPattern = Pattern.compile("[\\p{InHiragana}|\\p{InKatakana}]+", Pattern.COMMENTS);
  private static final Pattern kanjiPattern = Pattern.compile("\\p{InCJKUnifiedIdeographs}+", Pattern.COMMENTS);

  private KanjiDatabase(String dbName) {
    super(dbName);
  }

  private static String getDatabasePath(Context context) {
    File storageDir = KanjiRecognizerPreferences.getStorageDirectory(context);
    return new File(storageDir, "kanji.db").getAbsolutePath();
  }

  private static KanjiDatabase instance;

  /**
   * The path is fixed on the first call. Later calls return the same instance whatever context is
   * passed, and synchronization keeps two threads from creating two instances.
   */
  public synchronized static KanjiDatabase getInstance(Context context) {
    if (instance == null)
      instance = new KanjiDatabase(getDatabasePath(context));
    return instance;
  }

  @SuppressLint("DefaultLocale") private KanjiCharacter queryCharacter(String kanji) {
    Cursor r = null;
    try {
      // Only the first matching row is used, and no match returns null, which getCharacter passes
      // on. Nullable columns go through readInteger, so an absent freq, grade or jlpt stays null
      // rather than 0.
      r = getDb().query("main", new String[]{"_id", "literal", "stroke_count", "freq", "grade", "jlpt"}, "literal = ?", new String[]{kanji}, null, null, null);
      if (r.getCount() == 0)
        return null;
      r.moveToFirst();
      long literalId = r.getLong(r.getColumnIndex("_id"));
      String literal = r.getString(r.getColumnIndex("literal"));
      int strokeCount = r.getInt(r.getColumnIndex("stroke_count"));
      Integer freq = readInteger(r, "freq");
      Integer grade = readInteger(r, "grade");
      Integer jlpt = readInteger(r, "jlpt");
      return new KanjiCharacter(literalId, literal, strokeCount, freq, grade, jlpt);
    }
    finally {
      if (r != null)
        r.close();
    }
  }

  private void loadReadings(KanjiCharacter hc) {
    StringBuffer onReadings = new StringBuffer();
    StringBuffer kunReadings = new StringBuffer();
    StringBuffer koreanReadings = new StringBuffer();
    StringBuffer pinyinReadings = new StringBuffer();
    Cursor readings = null;
    try {
      readings = getDb()
              .query("readings", new String[] {"r_type", "reading"}, "literal_id = ?", new String[] {Long.toString(hc.getId())}, null, null,
                  null);
      // Rows are sorted by r_type into four buffers, and other types are ignored. Each buffer is
      // space-joined and trimmed, so a kanji with no rows of a type gets an empty string, not
      // null. For example, on readings "a" and "b" give "a b".
      while (readings.moveToNext()) {
        String type = readings.getString(readings.getColumnIndex("r_type"));
        String reading = readings.getString(readings.getColumnIndex("reading"));
        if ("ja_kun".equals(type)) {
          kunReadings.append(reading);
          kunReadings.append(" ");
        }
        if ("ja_on".equals(type)) {
          onReadings.append(reading);
          onReadings.append(" ");
        }
        if ("korean_r".equals(type)) {
          koreanReadings.append(reading);
          koreanReadings.append(" ");
        }
        if ("pinyin".equals(type)) {
          pinyinReadings.append(reading);
          pinyinReadings.append(" ");
        }
      }
      hc.setOnReadings(onReadings.toString().trim());
      hc.setKunReadings(kunReadings.toString().trim());
      hc.setKoreanReadings(koreanReadings.toString().trim());
      hc.setPinyinReadings(pinyinReadings.toString().trim());
    }
    finally {
      if (readings != null)
        readings.close();
    }
  }

  public String[] searchKanji(String term) {
    List<String> results = new ArrayList<String>();
    // The patterns test the untrimmed term while the query uses the trimmed one, so a trailing
    // space makes a kana term fall through to the meanings search.
    boolean kana = kanaPattern.matcher(term).matches();
    boolean kanji = kanjiPattern.matcher(term).matches();
    Cursor c = null;
    try {
      // An all-kana term is prefix-matched against readings and an all-kanji term against
      // literals. Anything else, including mixed text or an empty string, is matched against
      // meanings, so an empty term matches every kanji that has a meaning. Example: "water "
      // becomes the LIKE pattern "water%" on meanings.
      String query = kana ? 
      "select distinct m.literal from main m, readings r " 
      + "where r.reading like ? and r.literal_id = m._id order by m.literal asc"
      : kanji ? "select distinct m.literal from main m where m.literal like ? order by m.literal asc":
      "select distinct m.literal from main m, meanings mn where mn.meaning like ? and mn.literal_id = m._id order by m.literal asc";
      c = getDb()
              .rawQuery(query, new String[] {term.trim() + "%"});
      if (c.getCount() == 0)
        return new String[] {};
      while (c.moveToNext())
        results.add(c.getString(0));
    }
    finally {
      if (c != null)
        c.close();
    }
    return results.toArray(new String[results.size()]);
  }

  public KanjiCharacter getCharacter(String kanji) {
    // Returns null when the literal is unknown; otherwise each load step runs its own query and
    // fills part of the same object before it is returned.
    KanjiCharacter hc = queryCharacter(kanji);
    if (hc == null)
      return null;
    loadCodepoints(hc);
    loadRadicals(hc);
    loadReadings(hc);
    loadNanori(hc);
    loadMeanings(hc);
    loadComponents(hc);
    return hc;
  }

  private void loadComponents(KanjiCharacter hc) {
    Cursor components = null;
    try {
      // Components are looked up by literal rather than id and kept in component_order, and a
      // component equal to the kanji itself is skipped. With no rows the method returns early, so
      // components stays null instead of becoming an empty string.
      components = getDb().rawQuery(
          "select c.component from components c, kanji_components kc, main m "
              + "where m.literal=? and kc.kanji_id=m._id and kc.component_id = c._id order by kc.component_order",
          new String[] {hc.getLiteral()});
      if (components.getCount() == 0)
        return;
      StringBuffer comp = new StringBuffer();
      while (components.moveToNext()) {
        String c = components.getString(0);
        if (c.equals(hc.getLiteral()))
          continue;
        comp.append(c);
        comp.append(" ");
      }
      hc.setComponents(comp.toString().trim());
    }
    finally {
      if (components != null)
        components.close();
    }
  }

  public String[] getKanjiByGrade(int grade) {
    List<String> kanjiList = new ArrayList<String>();
    Cursor c = null;
    try {
      // Results are ordered by literal, and no match gives an empty array rather than null.
      c = getDb().query("main", new String[]{"literal"}, "grade = ?", new String[]{Integer.toString(grade)}, null, null, "literal");
      if (c.getCount() == 0)
        return new String[] {};
      while (c.moveToNext())
        kanjiList.add(c.getString(0));
    }
    finally {
      if (c != null)
        c.close();
    }
    return kanjiList.toArray(new String[kanjiList.size()]);
  }

  private void loadNanori(KanjiCharacter hc) {
    Cursor nanori = null;
    try {
      nanori = getDb().query("nanori", new String[] {"nanori"}, "literal_id = ?", new String[] {Long.toString(hc.getId())}, null,
          null, null);
      StringBuffer na = new StringBuffer();
      while (nanori.moveToNext()) {
        na.append(nanori.getString(nanori.getColumnIndex("nanori")));
        na.append(" ");
      }
      hc.setNanori(na.toString().trim());
    }
    finally {
      if (nanori != null)
        nanori.close();
    }
  }


  private void loadCodepoints(KanjiCharacter hc) {
    Cursor codepoints = null;
    try {
      codepoints = getDb().query("codepoint", new String[] {"cp_type", "cp_value"}, "literal_id = ?",
          new String[] {Long.toString(hc.getId())}, null, null, null);
      // When several rows share a type, the last one read wins.
      while (codepoints.moveToNext()) {
        String type = codepoints.getString(codepoints.getColumnIndex("cp_type"));
        String value = codepoints.getString(codepoints.getColumnIndex("cp_value"));
        if ("jis208".equals(type))
          hc.setJis208(value);
        if ("ucs".equals(type))
          hc.setUcs(value);
      }
    }
    finally {
      if (codepoints != null)
        codepoints.close();
    }
  }

  private void loadRadicals(KanjiCharacter hc) {
    Cursor radicals = null;
    try {
      radicals = getDb().query("radical", new String[] {"rad_type", "rad_value"}, "literal_id = ?", new String[] {Long.toString(hc.getId())},
          null, null, null);
      while (radicals.moveToNext()) {
        String type = radicals.getString(radicals.getColumnIndex("rad_type"));
        Integer value = readInteger(radicals, "rad_value");
        // A classical value sets both radicals, while nelson_c sets only the Nelson one. The
        // Nelson result therefore depends on row order: whichever of the two rows comes last is
        // kept.
        if ("classical".equals(type)) {
          hc.setClassicalRadical(value);
          hc.setNelsonRadical(value);
        }
        if ("nelson_c".equals(type))
          hc.setNelsonRadical(value);
      }
    }
    finally {
      if (radicals != null)
        radicals.close();
    }
  }


  private void loadMeanings(KanjiCharacter hc) {
    Cursor meanings = null;
    try {
      meanings = getDb().query("meanings", new String[] {"meaning"}, "literal_id = ?", new String[] {Long.toString(hc.getId())},
          null, null, null);
      while (meanings.moveToNext())
        hc.addMeaning(meanings.getString(meanings.getColumnIndex("meaning")));
    }
    finally {
      if (meanings != null)
        meanings.close();
    }
  }

  private Integer readInteger(Cursor c, String columnName) {
    int columnIndex = c.getColumnIndex(columnName);
    // isNull is checked first because getInt alone cannot tell a NULL column from a stored 0.
    return c.isNull(columnIndex) ? null : c.getInt(columnIndex);
  }
}
