package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

/**
 * Flags a feed post; its flag request's answer is handled by
 * {@link ActivityFeedFlagRequestHandler$1}. Nothing in the app sends that request through it (the
 * post options menu flags with ActivityFeedPostOptionsRequestHandler), so it has no members.
 */
public class ActivityFeedFlagRequestHandler {
}
