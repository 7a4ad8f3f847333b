// Stand-in for Google Play services maps: makes camera moves; no initialisation needed.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition cameraPosition) {
        if (cameraPosition == null) {
            throw new NullPointerException("cameraPosition must not be null");
        }
        return CameraUpdate.toPosition(cameraPosition);
    }

    /** Moves the centre to the point and keeps zoom, tilt and bearing. */
    public static CameraUpdate newLatLng(LatLng latLng) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return CameraUpdate.toLatLng(latLng);
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        if (latLng == null) {
            throw new NullPointerException("latLng must not be null");
        }
        return CameraUpdate.toLatLngZoom(latLng, zoom);
    }

    /** Fits the bounds, centred, into a width x height box with padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        if (bounds == null) {
            throw new NullPointerException("bounds must not be null");
        }
        return CameraUpdate.toBounds(bounds, width, height, padding);
    }
}
