package com.pelnenix.bearing.client.eventguide.messaging.api;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Locale;

/**
 * A member of a messaging channel as the chat server lists it: the user's messaging oid and
 * whether the user blocks the channel.
 */
public class MessagingUser implements Serializable {

    public enum Status {
        ACTIVE, BLOCKING
    }

    private final String oid;

    private final Status status;

    /**
     * Reads "oid" and "status"; a missing or unknown status counts as active.
     */
    public MessagingUser(JSONObject json) {
        oid = json.optString("oid", null);
        Status parsed = Status.ACTIVE;
        String value = json.optString("status", "");
        for (Status s : Status.values()) {
            if (s.name().equals(value.toUpperCase(Locale.US))) {
                parsed = s;
            }
        }
        status = parsed;
    }

    public String getOid() {
        return oid;
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "{ oid = " + oid + ", status = " + status + " }";
    }
}
