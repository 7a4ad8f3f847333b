// Stand-in for the polling SDK: one question's answer as posted to the survey server.
package com.zenlavo.pollingsdk.model;

import java.util.List;

public class Answer {

    private List<AnswerChoice> answerChoices;

    public List<AnswerChoice> getAnswerChoices() {
        return answerChoices;
    }

    public void setAnswerChoices(List<AnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }
}
