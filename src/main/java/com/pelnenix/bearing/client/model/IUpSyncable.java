package com.pelnenix.bearing.client.model;

import org.json.JSONObject;

/**
 * A record that is sent to the hub.
 */
public interface IUpSyncable {

    /**
     * @return the JSON body to send, shaped {"type_name": {...}}
     */
    JSONObject getSyncable();

    /**
     * Called with the parsed server response after the hub accepted the record.
     */
    void onSyncSuccess(Object response);
}
