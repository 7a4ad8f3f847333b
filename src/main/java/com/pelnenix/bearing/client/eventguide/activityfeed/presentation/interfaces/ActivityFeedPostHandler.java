package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.interfaces;

/**
 * A page of the activity feed tabs that lets the user write a new post; the tabs' post button
 * calls it while the page is showing.
 */
public interface ActivityFeedPostHandler {

    /**
     * Starts writing a new post.
     */
    void post();
}
