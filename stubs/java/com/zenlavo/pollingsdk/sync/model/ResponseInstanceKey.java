// Stand-in for the polling SDK: names one response (survey id plus response context).
package com.zenlavo.pollingsdk.sync.model;

import java.util.UUID;

public final class ResponseInstanceKey {

    private final Long surveyId;
    private final UUID context;

    public ResponseInstanceKey(Long surveyId, UUID context) {
        if (surveyId == null || context == null) {
            throw new IllegalArgumentException("survey id and context are required");
        }
        this.surveyId = surveyId;
        this.context = context;
    }

    public Long getSurveyId() {
        return surveyId;
    }

    public UUID getContext() {
        return context;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ResponseInstanceKey)) {
            return false;
        }
        ResponseInstanceKey other = (ResponseInstanceKey) o;
        return surveyId.equals(other.surveyId) && context.equals(other.context);
    }

    @Override
    public int hashCode() {
        return 31 * surveyId.hashCode() + context.hashCode();
    }

    @Override
    public String toString() {
        return surveyId + "/" + context;
    }
}
