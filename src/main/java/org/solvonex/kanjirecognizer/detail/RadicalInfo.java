/*
 * Serializable holder for a radical's glyph string, read by the kanji detail screen.
 */
package org.solvonex.kanjirecognizer.detail;

import java.io.Serializable;

public class RadicalInfo implements Serializable {

    private String glyph;

    public RadicalInfo(int number, String glyph, int strokes) {
        this.glyph = glyph;
    }

    public String getGlyph() {
        return glyph;
    }
}
