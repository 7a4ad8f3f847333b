/*
 * Holds an immutable map item: title, description, position and an optional uid, which the
 * three-argument constructor leaves null.
 */
package com.pelnenix.bearing.client.maps.view.overlay;

import com.pelnenix.bearing.client.maps.model.MapPoint;

public class OverlayItem {
	public final String mTitle;
	public final String mDescription;
	public final MapPoint mGeoPoint;
	public final String mUid;
	
	public OverlayItem(String aTitle, String aDescription, MapPoint aGeoPoint){
		this(null, aTitle, aDescription, aGeoPoint);
	}
	
	public OverlayItem(String aUid, String aTitle, String aDescription, MapPoint aGeoPoint){
	    mTitle = aTitle;
	    mDescription = aDescription;
	    mGeoPoint = aGeoPoint;
	    mUid = aUid;
	}
}
