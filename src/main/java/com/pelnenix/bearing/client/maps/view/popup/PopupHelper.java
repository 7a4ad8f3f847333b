/*
 * Shows and dismisses one SummaryPopup for a map, and opens the detail screen for the shown item
 * by reading the URL that the popup stores as its view tag.
 */
package com.pelnenix.bearing.client.maps.view.popup;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.pelnenix.bearing.client.maps.view.MapMarkerView;
import com.pelnenix.bearing.client.maps.view.overlay.ILocationItem;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

public class PopupHelper {
	IMapPopup _popup;
	final String _mapOid;

	
	public PopupHelper(String mapOid) {
		_mapOid = mapOid;
	}
	
	IMapPopup getPopup(Context context) {
		// Creates a new popup when none exists, including after dismiss has cleared it; otherwise
		// the current one is reused.
		if(!(_popup instanceof SummaryPopup)) {
			_popup = new SummaryPopup(context, _mapOid);
		} 
		return _popup;
	}
	
	View showGeoMapPopup(Context context, View mapView, ILocationItem item) {
		IMapPopup popup = getPopup(context);
		popup.setItem(item);
		// The inflated popup root must be a MapMarkerView for this cast to succeed; offset 0 drops
		// the space below the pointer.
		MapMarkerView marker = (MapMarkerView) popup.show(mapView);
		marker.setMarkerOffset(0);
		return marker;
	}

	public View show(Context context, ILocationItem data, View mapview) {
		View popup = showGeoMapPopup(context, mapview, data);
		if(popup == null) 
			return null;
		
		// An untagged popup has no URL, so its click listener is cleared.
		if(popup.getTag() == null) {
			popup.setOnClickListener(null);
		}
		return popup;
	}
	
	public void dismiss() {
		if(_popup != null) {
			_popup.dismiss();
		} 
		
		_popup = null;
	}
	
	public void navigateToDetail() {
		View popupView = null;
		if(_popup instanceof SummaryPopup) {
			popupView = ((SummaryPopup)_popup).getPopupView();
		}
		if(popupView != null) {
			// The tag holds the nx URL set by SummaryPopup.fillView; a null or empty tag means
			// there is no detail to open.
			String urlString = (String)popupView.getTag();
			if(!TextUtils.isEmpty(urlString)) {
				IntentBuilder intentBuilder = new IntentBuilder();
				popupView.getContext().startActivity(intentBuilder.buildBaseActivityIntentFromNxUrl(popupView.getContext(), urlString));
			}
		}
	}
	
}
