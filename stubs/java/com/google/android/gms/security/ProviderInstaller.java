// Stand-in for Google Play services security: the platform security provider counts as up to date.
package com.google.android.gms.security;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class ProviderInstaller {

    private ProviderInstaller() {
    }

    /** Must be called on the main thread; the listener is called later on the main thread. */
    public static void installIfNeededAsync(Context context, final ProviderInstallListener listener) {
        if (context == null) {
            throw new NullPointerException("Context must not be null");
        }
        if (listener == null) {
            throw new NullPointerException("Listener must not be null");
        }
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called on the UI thread");
        }
        // This stub posts success without updating any security provider, and it never calls
        // onProviderInstallFailed, unlike the real installer.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProviderInstalled();
            }
        });
    }

    public interface ProviderInstallListener {
        void onProviderInstalled();

        void onProviderInstallFailed(int errorCode, Intent recoveryIntent);
    }
}
