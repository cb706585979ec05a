package org.solvonex.recognizer.quiz;

import java.io.Serializable;

/**
 * The difficulty rule of a quiz: decides whether a drawing whose recognized candidates are given
 * counts as the asked kanji. Kept with the quiz, so it must be serializable.
 */
public interface QuizSettings extends Serializable {

    /**
     * @param kanji the asked kanji
     * @param candidates the recognizer's candidates, best first
     */
    boolean isCorrect(String kanji, String[] candidates);
}
