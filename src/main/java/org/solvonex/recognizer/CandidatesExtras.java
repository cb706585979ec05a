package org.solvonex.recognizer;

/**
 * Intent extra keys shared by the recognizer screen and the candidates screen.
 */
public final class CandidatesExtras {

    /** String[] of recognized or searched candidates, best first. */
    public static final String EXTRA_CANDIDATES = "org.solvonex.recognizer.candidates";

    private CandidatesExtras() {
    }
}
