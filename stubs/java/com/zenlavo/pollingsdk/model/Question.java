// Stand-in for the polling SDK: one question of a survey definition with its choices.
package com.zenlavo.pollingsdk.model;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Question {

    private final Long id;
    private final String text;
    private final boolean multiple;
    private final List<Choice> choices = new ArrayList<Choice>();

    public Question(Long id, String text, boolean multiple) {
        this.id = id;
        this.text = text;
        this.multiple = multiple;
    }

    public Long getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    /**
     * True when more than one option may be selected.
     */
    public boolean isMultiple() {
        return multiple;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        private final UUID id;
        private final String text;
        private final ChoiceType type;

        public Choice(UUID id, String text, ChoiceType type) {
            this.id = id;
            this.text = text;
            this.type = type;
        }

        public UUID getId() {
            return id;
        }

        public String getText() {
            return text;
        }

        public ChoiceType getType() {
            return type;
        }
    }
}
