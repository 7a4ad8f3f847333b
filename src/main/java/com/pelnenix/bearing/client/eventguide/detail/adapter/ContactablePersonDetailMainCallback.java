package com.pelnenix.bearing.client.eventguide.detail.adapter;

/**
 * Hears taps on the action buttons of a contactable person's detail header.
 */
public interface ContactablePersonDetailMainCallback {

    /**
     * @param action 0 note, 1 message, 2 contact, 3 meeting
     */
    void bottomButtonClicked(int action);
}
