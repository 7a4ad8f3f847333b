/*
 * Accepts a map location when containsString is true for any string in the filter array, so an
 * empty array rejects every location.
 */
package com.pelnenix.bearing.client.maps.model;

import com.pelnenix.bearing.client.maps.model.location.VMapLocation;
import com.pelnenix.util.CollectionUtility;

public class MapLocationMultiPredicate implements CollectionUtility.Predicate<VMapLocation>{
    final String[] filter;

    public MapLocationMultiPredicate(String[] filter) {
        this.filter = filter;
    }

    public boolean apply(VMapLocation obj) {
        boolean result = false;
        for (String aFilter : filter) {
            // Stops at the first matching string, so later filter strings are not checked.
            if (obj.containsString(aFilter)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
