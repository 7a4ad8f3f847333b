package com.pelnenix.bearing.client.eventguide.sync.usersync;

import org.json.JSONObject;

/**
 * A model that can be read from and written to the user aggregate JSON, whose keys differ from
 * the model's column names.
 */
public interface AggregateMappable {

    /**
     * @param objectName the aggregate object name, e.g. "bookmark" or "note"
     * @return rows of {jsonKey, columnName}
     */
    String[][] getMappingFrom(String objectName);

    /**
     * Called after the mapped keys were set, to fill the values that need more than a rename.
     */
    void appendExtraDeserializedValues(JSONObject jsonObject, String objectName);
}
