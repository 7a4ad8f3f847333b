/*
 * Identifies one map tile by zoom level, tile column and tile row, as an immutable value whose
 * equality and hash cover all three coordinates, so it can serve as a map or set key.
 */
package com.pelnenix.bearing.client.maps.model.tileprovider;

/**
 * An identifier for a map tile
 */
public class MapTile {
  public final int zoomLevel;
  public final int x;
  public final int y;

  public MapTile(int zoomLevel, int tileX, int tileY) {
    this.zoomLevel = zoomLevel;
    this.x = tileX;
    this.y = tileY;
  }

  public int getZoomLevel() {
    return zoomLevel;
  }

  public int getX() {
    return x;
  }

  public int getY() {
    return y;
  }

  @Override
  public String toString() {
    return "/" + zoomLevel + "/" + x + "/" + y;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (obj == this) {
      return true;
    }
    if (obj instanceof MapTile) {
      MapTile rhs = (MapTile)obj;
      return this.zoomLevel == rhs.zoomLevel &&
          this.x == rhs.x &&
          this.y == rhs.y;
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    // The hash multiplies in 37 plus each coordinate in turn; for zoom 2, x 3 and y 4 it is
    // 17*39*40*41 = 1087320.
    int code = 17;
    code *= 37 + this.zoomLevel;
    code *= 37 + this.x;
    code *= 37 + this.y;
    return code;
  }

}
