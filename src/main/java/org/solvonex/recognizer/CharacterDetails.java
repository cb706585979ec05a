package org.solvonex.recognizer;

/**
 * Holds what the character details screens share about where they were opened from.
 */
public final class CharacterDetails {

    /** Screen that opened the details; passed as its ordinal in "org.solvonex.recognizer.detailsParent". */
    public enum DetailsParent {
        CANDIDATES
    }

    private CharacterDetails() {
    }
}
