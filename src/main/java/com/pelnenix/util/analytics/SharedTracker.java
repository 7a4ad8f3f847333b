/*
 * Implementations receive the calls AnalyticsEngine makes. Super properties and the identify calls
 * set state that applies only to events tracked after them, so they must come before the track
 * calls they should affect.
 */
package com.pelnenix.util.analytics;

import org.json.JSONObject;

/**
 * The analytics service that AnalyticsEngine sends its metrics to (Mixpanel through
 * MixpanelSharedTracker).
 */
public interface SharedTracker {

    /**
     * Properties sent with every later event.
     */
    void registerSuperProperties(JSONObject superProperties);

    /**
     * Removes one property, by name, from the set given to registerSuperProperties.
     */
    void unregisterSuperProperty(String superPropertyName);

    /**
     * Records one event; the name is the wire string of a TrackedActionType.
     */
    void track(String eventName, JSONObject properties);

    /**
     * Sets the distinct id sent with later events.
     */
    void identify(String accountId);

    /**
     * Sets the id of the people profile.
     */
    void identifyPeople(String accountId);

    /**
     * Sends what is queued now.
     */
    void flush();
}
