// Stand-in for Google Play services maps: a marker kept in the in-memory map (no drawing).
package com.google.android.gms.maps.model;

public final class Marker {

    /** The map side of a marker; implemented by the stand-in GoogleMap. Not part of the real API. */
    public interface Owner {
        void removeMarker(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final Owner owner;
    private final LatLng position;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final boolean visible;

    /** Made by the stand-in GoogleMap.addMarker only. */
    public Marker(MarkerOptions options, Owner owner) {
        this.owner = owner;
        this.position = options.position;
        this.icon = options.icon;
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    /** Asks the map's InfoWindowAdapter for the window's view; at most one window is shown at a time. */
    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public void remove() {
        owner.removeMarker(this);
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", icon=" + icon + ", anchor=(" + anchorU + "," + anchorV
                + "), visible=" + visible + "}";
    }
}
