// Stand-in for the polling SDK: a survey definition as served by the survey server.
package com.zenlavo.pollingsdk.model;

import java.util.ArrayList;
import java.util.List;

public class Survey {

    private final Long id;
    private final String name;
    private final List<Question> questions = new ArrayList<Question>();

    public Survey(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Question> getQuestions() {
        return questions;
    }
}
