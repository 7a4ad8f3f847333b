/*
 * Wraps one location so a Google map marker can hand it to a popup through ILocationItem. The
 * location is fixed at construction and returned unchanged.
 */
package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * The location behind a marker of a Google map, handed to the marker's popup.
 */
public class GoogleMapsOverlayItem implements ILocationItem {
    private final LocationWrapperFactory.BaseLocation location;

    public GoogleMapsOverlayItem(LocationWrapperFactory.BaseLocation location) {
        this.location = location;
    }

    @Override
    public LocationWrapperFactory.BaseLocation getLocation() {
        return location;
    }
}
