// Stand-in for the polling SDK: a stored answer to one question (state and value of each choice).
package com.zenlavo.pollingsdk.rmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class RAnswer extends BaseAnswer {

    private final Map<UUID, RAnswerChoice> choices = new LinkedHashMap<UUID, RAnswerChoice>();

    public RAnswer(Long questionId) {
        super(questionId);
    }

    public Map<UUID, RAnswerChoice> getChoices() {
        return choices;
    }

    public RAnswerChoice getAnswerForChoice(UUID choiceId) {
        return choices.get(choiceId);
    }

    public void putChoice(UUID choiceId, RAnswerChoice choice) {
        choices.put(choiceId, choice);
    }

    @Override
    public String toString() {
        return "RAnswer{id=" + getId() + ", version=" + getVersion() + ", choices=" + choices.keySet() + "}";
    }
}
