/*
 * Converts a KanjiCharacter into one CSV record of 17 columns in a fixed order: literal and
 * readings first, then radicals, stroke count, meanings, character codes, frequency, grade, JLPT
 * level, misc text and other-language readings. Numeric fields that may be absent become null
 * cells, and all meanings are joined into one cell with the caller's delimiter.
 */
package org.solvonex.kanjirecognizer.history;

import org.solvonex.kanjirecognizer.detail.KanjiCharacter;
import org.solvonex.recognizer.uitl.UnicodeUtils;

public class KanjiCsvRow {
    private static String[] buildRow(final KanjiCharacter character,
                                     final String delimiter) {
        // These columns line up with the header row that KanjiFavoritesExport writes from
        // kanji_csv_headers, so any change to the order must be made in both places.
        return new String[] {
                character.getLiteral(),
                character.getOnReadings(),
                character.getKunReadings(),
                character.getNanori(),
                Integer.toString(character.getNelsonRadical()),
                Integer.toString(character.getStrokeCount()),
                toNullableString(character.getClassicalRadical()),
                UnicodeUtils.join(character.getMeanings(), delimiter, 0),
                character.getUcs(),
                character.getJis208Code(),
                character.getSjisCode(),
                toNullableString(character.getFreq()),
                toNullableString(character.getGrade()),
                toNullableString(character.getJlpt()),
                character.getMiscText(),
                character.getKoreanReadings(),
                character.getPinyinReadings()
        };
    }

    public static String[] toCsvRow(final KanjiCharacter character,
                                    final String meaningsDelimiter) {
        return buildRow(character, meaningsDelimiter);
    }

    /**
     * Keeps null as null instead of turning it into the text "null".
     */
    private static String toNullableString(final Integer num) {
        return num == null ? null : num.toString();
    }
}
