// Stand-in for the polling SDK: one selected choice (and its value) as posted to the server.
package com.zenlavo.pollingsdk.model;

import java.util.UUID;

public class AnswerChoice {

    private UUID choiceId;
    private String value;

    public UUID getChoiceId() {
        return choiceId;
    }

    public void setChoiceId(UUID choiceId) {
        this.choiceId = choiceId;
    }

    /**
     * Entered value; null for a plain option.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
