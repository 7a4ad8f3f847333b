/*
 * Read by MapMarkerDataSource: NONE yields no locations and ALL yields every location of the map.
 */
package com.pelnenix.bearing.client.maps.model;

/**
 * Which locations a map's marker data source loads: none, all, or those of bookmarked items or of
 * items with reminders.
 */
public enum MapFilterMode {
    NONE,
    ALL,
    BOOKMARKS,
    REMINDERS
}
