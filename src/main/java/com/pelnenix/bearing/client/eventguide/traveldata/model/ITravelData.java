package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.List;

/**
 * A travel data item (a flight or a hotel stay) that TravelDataFragment lays out as detail rows.
 */
public interface ITravelData {

    /**
     * @return the rows of this item: a TravelDataViewHeaderItem, then its TravelDataViewItems
     */
    List<Object> generateDetailedListItem();
}
