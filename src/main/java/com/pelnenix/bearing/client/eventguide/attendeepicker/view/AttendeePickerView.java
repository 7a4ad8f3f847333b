/*
 * The interface is the set of screen operations the picker's view model drives. Adding takes an
 * Attendee, but removal takes the chip's View, so whoever calls removal must already hold that
 * view.
 */
package com.pelnenix.bearing.client.eventguide.attendeepicker.view;

import android.view.View;

import com.pelnenix.bearing.client.model.Attendee;

/**
 * What the attendee picker's view model asks of its screen: show and remove the chips of the
 * picked attendees, clear the search field and run the search again.
 */
public interface AttendeePickerView {

    /**
     * @param isRemovable false for attendees fixed on the item, whose chips cannot be removed
     */
    void addAttendeeToView(Attendee attendee, boolean isRemovable);

    /**
     * @param view the chip to take away
     */
    void removeAttendeeFromView(View view);

    void clearSearchView();

    /**
     * Reruns the search for the current query; compare clearSearchView, which empties the field.
     */
    void reloadList();
}
