// Stand-in for Google Play services maps: settings of a new tile overlay.
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {
    TileProvider tileProvider;

    public TileOverlayOptions() {
    }

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }
}
