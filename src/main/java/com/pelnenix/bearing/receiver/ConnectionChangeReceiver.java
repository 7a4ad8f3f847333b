/*
 * Handles a connectivity broadcast by reading the active network and packing two booleans into a
 * "com.pelnenix.networkChanged" intent. That intent is handed directly to the application's
 * onNetworkChange and is not broadcast. The application object must be an ApplicationDelegate for
 * the cast to succeed.
 */
package com.pelnenix.bearing.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        Intent networkBroadcastIntent = new Intent("com.pelnenix.networkChanged");

        // Both flags are false when there is no active network or it is not connected. Otherwise
        // each flag depends only on its own NetworkAvailabilityCheck result, so both can be true
        // at once.
        boolean wifi = (activeNetwork != null && activeNetwork.isConnected() && NetworkAvailabilityCheck.wifiEnabled(cm));
        boolean mobile = (activeNetwork != null && activeNetwork.isConnected() && NetworkAvailabilityCheck.mobileEnabled(cm));
        networkBroadcastIntent.putExtra("wifi", wifi);
        networkBroadcastIntent.putExtra("mobile", mobile);

        ApplicationDelegate app = (ApplicationDelegate) context.getApplicationContext();
        app.onNetworkChange(networkBroadcastIntent);
    }
}
