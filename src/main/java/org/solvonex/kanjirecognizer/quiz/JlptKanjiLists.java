package org.solvonex.kanjirecognizer.quiz;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solvonex.recognizer.R;
import org.solvonex.recognizer.RecognizerApplication;

/**
 * JLPT kanji lists, read from the jlpt_n*_kanji string arrays (each item may hold many kanji).
 * The data come from kanjidic2's old levels, so N3 has no kanji (see arrays_jlpt.xml).
 */
public class JlptKanjiLists {

    private static final int MAX_LEVEL = 5;
    private static JlptKanjiLists instance;

    private final String[][] kanjiByLevel = new String[MAX_LEVEL + 1][];
    private final Map<String, String> labels = new HashMap<String, String>();

    private JlptKanjiLists(Context ctx) {
        for (int level = 1; level <= MAX_LEVEL; level++) {
            List<String> kanji = new ArrayList<String>();
            int arrayId = arrayIdForLevel(level);
            if (arrayId != 0) {
                for (String item : ctx.getResources().getStringArray(arrayId)) {
                    for (int i = 0; i < item.length(); i = item.offsetByCodePoints(i, 1)) {
                        String literal = new String(Character.toChars(item.codePointAt(i)));
                        if (Character.isWhitespace(literal.codePointAt(0))) {
                            continue;
                        }
                        kanji.add(literal);
                        labels.put(literal, "N" + level);
                    }
                }
            }
            kanjiByLevel[level] = kanji.toArray(new String[kanji.size()]);
        }
    }

    private static int arrayIdForLevel(int level) {
        switch (level) {
            case 5: return R.array.jlpt_n5_kanji;
            case 4: return R.array.jlpt_n4_kanji;
            case 2: return R.array.jlpt_n2_kanji;
            case 1: return R.array.jlpt_n1_kanji;
            default: return 0;
        }
    }

    public static synchronized JlptKanjiLists getInstance() {
        if (instance == null) {
            instance = new JlptKanjiLists(RecognizerApplication.getInstance());
        }
        return instance;
    }

    /**
     * @return the level label ("N5" ... "N1") of the literal, or null when it is in no list
     */
    public String getLabel(String literal) {
        return labels.get(literal);
    }

    /**
     * @return a copy of the kanji of level N<level>; empty for N3 and for levels outside 1-5
     */
    public static String[] getKanjiForLevel(int level) {
        if (level < 1 || level > MAX_LEVEL) {
            return new String[0];
        }
        return getInstance().kanjiByLevel[level].clone();
    }
}
