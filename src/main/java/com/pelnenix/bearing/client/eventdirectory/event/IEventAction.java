package com.pelnenix.bearing.client.eventdirectory.event;

import com.pelnenix.bearing.client.model.LightWeightEvent;

/**
 * What a row of the event directory asks its list to do with its event: open (or download) it,
 * or delete the downloaded copy.
 */
public interface IEventAction {

    /**
     * @param event        the event of the row
     * @param isDownloaded true when the event is already on the device, so it is opened rather
     *                     than downloaded
     */
    void openEvent(LightWeightEvent event, boolean isDownloaded);

    /**
     * Asks to remove the downloaded event from the device.
     */
    void deleteEvent(LightWeightEvent event);
}
