// Stand-in for Google Play services maps: the source of a tile overlay's images.
package com.google.android.gms.maps.model;

public interface TileProvider {
    /** Returned when there is no tile at this position and zoom. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
