package org.solvonex.recognizer;

import java.io.Serializable;

/**
 * Base of the dictionary entries shown on the detail screens. The id is the entry's row id in its
 * dictionary database.
 */
public abstract class DictionaryEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    protected long id;

    public long getId() {
        return id;
    }
}
