// Stand-in for the polling SDK: a stored response instance (its context UUID and metadata).
package com.zenlavo.pollingsdk.rmodel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class RAnswerSet {

    private final UUID id;
    private Map<String, Object> metadata = new HashMap<String, Object>();

    public RAnswerSet(UUID context) {
        this.id = context;
    }

    /**
     * The response context, which names this instance of the survey.
     */
    public UUID getId() {
        return id;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata == null ? new HashMap<String, Object>() : metadata;
    }
}
