package com.pelnenix.bearing.client.eventguide.schedule;
// TEMPORARY, replaced by the req11 branch's class before merging.
public class SessionRequirements {
    public static void handleSessionSchedulingRequest(String e, com.pelnenix.bearing.client.model.Session s, boolean a, com.pelnenix.util.analytics.TrackedParameterContext c) {}
    public static void handleSessionSchedulingRequestLegacy(String e, com.pelnenix.bearing.client.model.Session s, boolean a, com.pelnenix.util.analytics.TrackedParameterContext c) {}
}
