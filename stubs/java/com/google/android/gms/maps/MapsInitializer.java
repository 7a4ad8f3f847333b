// Stand-in for Google Play services maps: there is nothing to load, so initialising always succeeds.
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /**
     * Never checks Play services; the real call can return errors.
     */
    public static synchronized int initialize(Context context) {
        if (context == null) {
            throw new NullPointerException("Context is null");
        }
        return ConnectionResult.SUCCESS;
    }
}
