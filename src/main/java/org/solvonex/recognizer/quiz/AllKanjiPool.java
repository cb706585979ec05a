package org.solvonex.recognizer.quiz;

/**
 * The most lenient rule: a drawing counts when the asked kanji is anywhere among the recognized
 * candidates.
 */
public class AllKanjiPool extends KanjiPool {

    private static final long serialVersionUID = 1L;

    public AllKanjiPool() {
        super(Integer.MAX_VALUE);
    }
}
