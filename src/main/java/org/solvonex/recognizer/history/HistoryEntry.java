package org.solvonex.recognizer.history;

import java.io.Serializable;

/**
 * One kanji as kept in the history and favourites tables. The id is the row id of the table the
 * entry came from (for a favourite shown on the details screen, the favourites row id).
 */
public class HistoryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private final String charCode;
    private final String reading;
    private final String meaning;
    private long time;

    public HistoryEntry(String literal, String reading, String meaning) {
        this.charCode = literal;
        this.reading = reading;
        this.meaning = meaning;
        this.time = System.currentTimeMillis();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /** The kanji literal itself. */
    public String getCharCode() {
        return charCode;
    }

    public String getReading() {
        return reading;
    }

    public String getMeaning() {
        return meaning;
    }

    /** Milliseconds since the epoch when the entry was made. */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
