package org.solvonex.recognizer.uitl;

import java.util.List;

/**
 * Conversions between characters and their Unicode numbers, and string joining.
 */
public final class UnicodeUtils {

    private UnicodeUtils() {
    }

    /** @return the first code point in lower-case hex, e.g. "65e5" for 日 (as kanjidic's ucs). */
    public static String toUnicodeNumber(String kanji) {
        return Integer.toHexString(kanji.codePointAt(0));
    }

    /** @return the character of a hex Unicode number, e.g. 日 for "65e5". */
    public static String fromUnicodeNumber(String unicodeNumber) {
        return new String(Character.toChars(Integer.parseInt(unicodeNumber.trim(), 16)));
    }

    /** Joins the items from index {@code from} on with the delimiter. */
    public static String join(List<String> items, String delimiter, int from) {
        return String.join(delimiter, items.subList(from, items.size()));
    }
}
