/*
 * Single-method callback that hands its implementer a failure flag and a list of JSON objects.
 */
package com.pelnenix.bearing.client.eventguide.detail.net;

import org.json.JSONObject;

import java.util.List;

/**
 * Told when the extras of sessions have been fetched ({@link SessionExtrasFetcher}): whether that
 * failed, else the sessions' extras.
 */
public interface IUpdatesSessionExtras {

    void finishedFetchingExtras(boolean failed, List<JSONObject> extras);
}
