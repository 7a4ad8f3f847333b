// Stand-in for Google Play services maps: a marker image, kept as the drawable resource id.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public String toString() {
        return "BitmapDescriptor{resourceId=0x" + Integer.toHexString(resourceId) + "}";
    }
}
