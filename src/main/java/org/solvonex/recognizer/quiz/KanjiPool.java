package org.solvonex.recognizer.quiz;

/**
 * Difficulty rule that accepts a drawing when the asked kanji is among the first few recognized
 * candidates. The quiz asks the recognizer for 10 candidates.
 */
public class KanjiPool implements QuizSettings {

    private static final long serialVersionUID = 1L;

    /** Easy: the kanji must be among the first 5 candidates. */
    private static final int EASY_CANDIDATES = 5;

    /** Hard: the kanji must be the first candidate. */
    private static final int HARD_CANDIDATES = 1;

    private final int candidateLimit;

    protected KanjiPool(int candidateLimit) {
        this.candidateLimit = candidateLimit;
    }

    public static KanjiPool easy() {
        return new KanjiPool(EASY_CANDIDATES);
    }

    public static KanjiPool hard() {
        return new KanjiPool(HARD_CANDIDATES);
    }

    @Override
    public boolean isCorrect(String kanji, String[] candidates) {
        int limit = Math.min(candidateLimit, candidates.length);
        for (int i = 0; i < limit; i++) {
            if (kanji.equals(candidates[i])) {
                return true;
            }
        }

        return false;
    }
}
