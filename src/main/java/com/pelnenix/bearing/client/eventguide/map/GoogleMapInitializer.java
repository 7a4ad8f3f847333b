/*
 * Applies shared UI settings to a GoogleMap and checks whether Google Play services can be used.
 * init hides the zoom controls and compass and enables gestures only for full-screen maps. Of the
 * two checks, only checkAndShowPlayServicesDialog shows the services error dialog when the
 * services are unavailable.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;

public class GoogleMapInitializer {
	
	private final boolean isFullScreen;

	public GoogleMapInitializer(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}

	public void init(GoogleMap map) {
		if (map != null) {
			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			map.getUiSettings().setAllGesturesEnabled(isFullScreen);
		}
	}

	/**
	 * Returns true if Google Play services are available, otherwise shows the error dialog.
	 */
	public boolean checkAndShowPlayServicesDialog(final FragmentActivity context, final DialogInterface.OnCancelListener cancelListener) {
		boolean available = false;

        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        
		switch (status) {
			case ConnectionResult.SUCCESS:
				available = true;
				break;
			default:
				// Any status other than SUCCESS shows the error dialog with request code 0 and the
				// given cancel listener, and false is returned.
				final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, context, 0, cancelListener);

				dialog.show();
				break;
		}

		return available;
	}
	
	public boolean playServicesAvailable(Context context){
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;

	}
}
