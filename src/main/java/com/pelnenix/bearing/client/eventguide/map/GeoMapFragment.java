package com.pelnenix.bearing.client.eventguide.map;

import android.os.Bundle;

import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.google.android.gms.maps.GoogleMap;

/**
 * A map fragment that opens the results panel automatically only on the first marker load or
 * during a search.
 */
public class GeoMapFragment extends BaseExtendedMapFragment implements CCMapConstants, GoogleMap.OnMapLoadedCallback{
	boolean isFirstMarkerLoad = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//if not restored, then this is a new map load, so we only want the first
		//time we call onNoMoreResults. The next time it is called, we will only
		//open the sliding panel if we are conducting a search
		isFirstMarkerLoad = (savedInstanceState == null) ? true : savedInstanceState.getBoolean("is_first_marker_load");
	}

	@Override
	public void onNoMoreResults(boolean isSearching) {
		if(isFirstMarkerLoad || isSearching) {
			super.onNoMoreResults(isSearching);
		}
		// Cleared on every call, so later loads open the panel only while searching.
		isFirstMarkerLoad = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("is_first_marker_load", isFirstMarkerLoad);
	}
}
