/*
 * Links Google Maps markers to the location objects they stand for, and shows a popup for a given
 * marker through one PopupHelper created for the oid.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.content.Context;
import android.view.View;

import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.overlay.GoogleMapsOverlayItem;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MapOverlay {

   protected PopupHelper helper;
   // Associate markers with their underlying objects
   protected Map<Marker, LocationWrapperFactory.BaseLocation> locations;


   public MapOverlay(String oid) {
      helper = new PopupHelper(oid);
      locations = new HashMap<Marker, LocationWrapperFactory.BaseLocation>();
   }

   public LocationWrapperFactory.BaseLocation getLocationForMarker(Marker marker) {
      return locations.get(marker);
   }

   public void setLocationForMarker(Marker marker, LocationWrapperFactory.BaseLocation location) {
      locations.put(marker, location);
   }

   public Set<Marker> getMarkers() {
      // HashMap.keySet is a live view, so clearAllMarkers or later puts change the returned set.
      return locations.keySet();
   }

   public PopupHelper getPopupHelper() {
      return helper;
   }

   public View showMarker(Marker marker, Context c, View mapView) {
      // Any open popup is dismissed first; a marker with no stored location then returns null
      // without showing a new popup.
      helper.dismiss();

      View v;

      LocationWrapperFactory.BaseLocation loc = getLocationForMarker(marker);
      if(null == loc) {
         v = null;
      } else {
         GoogleMapsOverlayItem item = new GoogleMapsOverlayItem(loc);
         v = helper.show(c, item, mapView);
      }

      return v;
   }

   /**
    * Only forgets the associations; the popup helper is left as it is.
    */
   public void clearAllMarkers() {
      locations.clear();
   }


}
