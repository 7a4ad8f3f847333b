// Stand-in for the polling SDK: one choice of a stored answer (selected or not, and its value).
package com.zenlavo.pollingsdk.rmodel;

import com.zenlavo.pollingsdk.model.ChoiceType;

public class RAnswerChoice {

    public enum ANSWER_STATE {
        SELECTED,
        UNSELECTED
    }

    private final ChoiceType choiceType;
    private final ANSWER_STATE state;
    private final Object value;

    /**
     * @param value null for an option; a String for text, number and image choices, a Date for
     *              date and time choices (an ImageRef is also taken for images)
     */
    public RAnswerChoice(ChoiceType choiceType, ANSWER_STATE state, Object value) {
        this.choiceType = choiceType;
        this.state = state;
        this.value = value;
    }

    public ChoiceType getChoiceType() {
        return choiceType;
    }

    public ANSWER_STATE getState() {
        return state;
    }

    public Object getValue() {
        return value;
    }
}
