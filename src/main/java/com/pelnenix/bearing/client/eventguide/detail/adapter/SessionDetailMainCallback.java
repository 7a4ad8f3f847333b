/*
 * A single method that receives the tapped button as an int code, so one implementation serves
 * every button.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Told when a button of a session's main section is tapped: 0 note, 1 reminder, 2 add to or
 * remove from the schedule, 3 bookmark, 4 photo.
 */
public interface SessionDetailMainCallback {

    void bottomButtonClicked(int buttonType);
}
