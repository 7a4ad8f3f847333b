// Stand-in for the polling SDK: a response instance (context and metadata) as posted to the server.
package com.zenlavo.pollingsdk.model;

import java.util.Map;
import java.util.UUID;

public class AnswerSet {

    private UUID context;
    private Map<String, Object> metaData;

    public UUID getContext() {
        return context;
    }

    public void setContext(UUID context) {
        this.context = context;
    }

    public Map<String, Object> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData;
    }
}
