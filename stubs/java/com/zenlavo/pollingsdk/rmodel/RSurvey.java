// Stand-in for the polling SDK: one response to a survey (answer set plus answers by question id).
package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @param <S> the answer set type (RAnswerSet for answers, NAnswerSet for upload state)
 * @param <A> the answer type (RAnswer for answers, NAnswer for upload state)
 */
public class RSurvey<S, A extends BaseAnswer> {

    private final Long id;
    private S answerSet;
    private final Map<Long, A> answers = new LinkedHashMap<Long, A>();

    public RSurvey(Long surveyId) {
        this.id = surveyId;
    }

    /**
     * The survey id.
     */
    public Long getId() {
        return id;
    }

    public S getAnswerSet() {
        return answerSet;
    }

    public void setAnswerSet(S answerSet) {
        this.answerSet = answerSet;
    }

    public A getAnswer(Long questionId) {
        return answers.get(questionId);
    }

    /**
     * Adds or replaces the answer for its question.
     */
    public void putAnswer(A answer) {
        answers.put(answer.getId(), answer);
    }

    public Map<Long, A> getAnswers() {
        return answers;
    }
}
