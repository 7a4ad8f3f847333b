/*
 * The one method the map popups call on a marker's item to reach the location it stands for.
 */
package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;

/**
 * An item shown on a map that stands for a location; the map popups read the location from it.
 */
public interface ILocationItem {
    LocationWrapperFactory.BaseLocation getLocation();
}
