/*
 * Stroke data lookup by unicode number or by kanji, returning a string.
 */
package org.solvonex.kanjirecognizer.sod;

public interface StrokeDataSource {

    public String getStrokeDataByUnicode(String unicodeNumber);

    public String getStrokeDataByKanji(String kanji);
}
