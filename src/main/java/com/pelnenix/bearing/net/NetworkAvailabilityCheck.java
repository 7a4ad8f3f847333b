package com.pelnenix.bearing.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;

/**
 * Helpers that answer connectivity questions using ConnectivityManager.
 */
public class NetworkAvailabilityCheck {
    private enum Connection {
        WIFI, MOBILE, NONE
    }
	
	
	/**
	 * This checks to see if a wifi or mobile connection is available (regardless if it would be accessible or not)
	 *
	 * @return True if the connection is ready, false otherwise
	 */
	public static boolean isNetworkAvailable() {

        // Only Wi-Fi and mobile are checked. Other transports, such as Ethernet, report NONE.
        NetworkAvailabilityCheck.Connection conn = availableConnection(ApplicationDelegate.getContext());

		return (conn != Connection.NONE);
	}
	
	/**
	 * This checks to see if the device is online or offline.
	 *
	 * @return True if the connection is ready, false otherwise
	 */
	public static boolean isOnline() {
	    ConnectivityManager connMgr = (ConnectivityManager) 
	            ApplicationDelegate.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no default network. That case is treated
	    // as offline.
	    NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
	    
	    return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * This checks to see if the wifi connection is currently available
	 * 
	 * @param connectivity ConnectivityManager
	 * @return true if Wifi is connected, false otherwise
	 */
	public static boolean wifiEnabled(ConnectivityManager connectivity) {
		NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * This checks to see if the mobile connection is currently available
	 * 
	 * @param connectivity ConnectivityManager
	 * @return true if mobile is connected, false otherwise
	 */
	public static boolean mobileEnabled(ConnectivityManager connectivity) {
		NetworkInfo networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		
		return (networkInfo != null && networkInfo.isConnected());
	}
	
	/**
	 * This determines what connection is available, if any
	 * 
	 * @return The available connection
	 */
	private static Connection availableConnection(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifi = wifiEnabled(connectivity);
        boolean mobile = mobileEnabled(connectivity);

        // Wi-Fi takes precedence when both Wi-Fi and mobile are connected.
        return wifi ? Connection.WIFI : mobile ? Connection.MOBILE : Connection.NONE;
	}
}
