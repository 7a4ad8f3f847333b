// Stand-in for Google Play services maps: a tile overlay kept in the in-memory map (tiles are never fetched).
package com.google.android.gms.maps.model;

public final class TileOverlay {
    private final TileProvider tileProvider;

    /** Made by the stand-in GoogleMap.addTileOverlay only. */
    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.tileProvider;
    }

    @Override
    public String toString() {
        return "TileOverlay{tileProvider=" + tileProvider + "}";
    }
}
