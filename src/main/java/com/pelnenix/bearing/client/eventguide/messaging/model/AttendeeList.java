package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The users allowed on a messaging channel, as stored in its row: messaging oids separated by
 * commas.
 */
public class AttendeeList {

    private final List<String> oids = new ArrayList<>();

    public AttendeeList(String allowedUsers) {
        if (!TextUtils.isEmpty(allowedUsers)) {
            oids.addAll(Arrays.asList(TextUtils.split(allowedUsers, ",")));
        }
    }

    public List<String> getOids() {
        return oids;
    }
}
