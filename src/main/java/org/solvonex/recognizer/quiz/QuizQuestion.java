package org.solvonex.recognizer.quiz;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solvonex.recognizer.HandwrittenCharacter;
import org.solvonex.recognizer.uitl.Pair;

/**
 * A quiz: the asked kanji (answers) and the progress through them. Subclasses fill the answers in
 * generateAnswers. The question index is -1 after loadQuestions; advance shows the first question.
 * A question stays current until submitAnswer settles it; in training mode a wrong drawing does not
 * settle it, so the same kanji is asked again. An answer counts as correct only when it was drawn
 * right at the first attempt.
 */
public abstract class QuizQuestion implements Serializable {

    private static final long serialVersionUID = 1L;

    /** One asked kanji and its result. */
    public static class Answer implements Serializable {

        private static final long serialVersionUID = 1L;

        public String kanji;

        public String reading;

        public String meaning;

        /** Stroke order JSON, or null when not fetched. */
        public String strokeData;

        /** The last drawing submitted for this kanji; null when passed without drawing. */
        public HandwrittenCharacter drawn;

        /** True when drawn right at the first attempt. */
        public boolean correct;

        /** True once the question is settled (right, wrong outside training, or passed). */
        public boolean answered;

        /** True when the question was passed. */
        public boolean passed;

        /** Number of drawings submitted for this kanji. */
        public int attempts;
    }

    protected String grade;

    protected int numKanji;

    protected List<Answer> answers = new ArrayList<Answer>();

    protected boolean includeStrokeOrder;

    private final QuizSettings settings;

    private String gradeDescription;

    private boolean training;

    private int questionIndex = -1;

    private Pair<HandwrittenCharacter, Boolean> lastAnswer;

    public QuizQuestion(QuizSettings settings) {
        this.settings = settings;
    }

    /**
     * Fills answers with numKanji kanji of the grade. Called by loadQuestions with answers empty.
     */
    protected abstract void generateAnswers();

    public void setNumKanji(int numKanji) {
        this.numKanji = numKanji;
    }

    public int getNumKanji() {
        return numKanji;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public void setGradeDescription(String gradeDescription) {
        this.gradeDescription = gradeDescription;
    }

    /**
     * Training mode shows the stroke order under the pad, so the answers get their stroke data.
     */
    public void setTraining(boolean training) {
        this.training = training;
        if (training) {
            includeStrokeOrder = true;
        }
    }

    public String getGradeLabel() {
        return gradeDescription != null ? gradeDescription : grade;
    }

    /**
     * Generates the answers and rewinds to before the first question. numKanji becomes the number
     * of answers generated (0 when no kanji were available).
     */
    public void loadQuestions() {
        answers.clear();
        generateAnswers();
        numKanji = answers.size();
        questionIndex = -1;
        lastAnswer = null;
    }

    public List<Answer> getAnswers() {
        return answers;
    }

    /**
     * The question to answer now: the current one, or the next when the current one is settled or
     * none has been shown yet. Null when the quiz is done.
     */
    public Answer pickQuestion() {
        if (hasCurrentQuestion()) {
            return answers.get(questionIndex);
        }
        return advance();
    }

    /**
     * Moves to the next question and returns it, or null when no questions remain.
     */
    public Answer advance() {
        if (questionIndex < answers.size()) {
            questionIndex++;
        }
        return questionIndex < answers.size() ? answers.get(questionIndex) : null;
    }

    public boolean hasCurrentQuestion() {
        return questionIndex >= 0 && questionIndex < answers.size() && !answers.get(questionIndex).answered;
    }

    /**
     * Judges a drawing against the current kanji by the difficulty rule. A null character is a
     * pass: it counts as wrong and settles the question. Outside training mode every drawing settles
     * the question; in training mode only a right one does.
     */
    public void submitAnswer(HandwrittenCharacter c) {
        if (!hasCurrentQuestion()) {
            throw new IllegalStateException("No current question");
        }

        Answer answer = answers.get(questionIndex);
        boolean right = false;
        if (c == null) {
            answer.passed = true;
            answer.answered = true;
        } else {
            answer.attempts++;
            answer.drawn = c;
            right = settings.isCorrect(answer.kanji, c.getSuggestions());
            if (right) {
                answer.correct = answer.attempts == 1;
                answer.answered = true;
            } else if (!training) {
                answer.answered = true;
            }
        }

        lastAnswer = new Pair<HandwrittenCharacter, Boolean>(c, right);
    }

    /**
     * The last submitted drawing (null for a pass) and whether it was right; null before the
     * first submission.
     */
    public Pair<HandwrittenCharacter, Boolean> getLastAnswer() {
        return lastAnswer;
    }

    public int getNumCorrect() {
        int count = 0;
        for (Answer answer : answers) {
            if (answer.correct) {
                count++;
            }
        }
        return count;
    }

    /**
     * 0-based index of the current question, -1 before the first one. Past the end it stays at
     * the last question.
     */
    public int getQuestionIndex() {
        return Math.min(questionIndex, answers.size() - 1);
    }

    /**
     * True once every question is settled, and while there are no questions (not loaded yet, or
     * none available), so nothing can be answered.
     */
    public boolean isDone() {
        int size = answers.size();
        if (size == 0) {
            return true;
        }
        return questionIndex >= size || (questionIndex == size - 1 && answers.get(questionIndex).answered);
    }
}
