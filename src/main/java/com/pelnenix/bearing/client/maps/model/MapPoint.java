/*
 * A point on an image map, made once from its two pixel coordinates and only read afterwards.
 */
package com.pelnenix.bearing.client.maps.model;

/**
 * A point on an image map, in pixels of the full-size map image: x grows to the right, y grows
 * down from the top edge.
 */
public class MapPoint {

    private final int x;
    private final int y;

    public MapPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
