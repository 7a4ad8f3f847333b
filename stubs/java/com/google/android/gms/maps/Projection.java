// Stand-in for Google Play services maps: Web-Mercator conversion between LatLng and view pixels
// (a world of 256 px x 2^zoom, camera target at the view centre, rotated by the bearing; tilt is ignored).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double TILE_SIZE = 256.0;
    /** Latitude at which the square Mercator world ends. */
    static final double MAX_LATITUDE = 85.05112877980659;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final double cos;
    private final double sin;

    /** A snapshot: it does not follow later camera moves. */
    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldSize = worldSize(camera.zoom);
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        double rad = Math.toRadians(camera.bearing);
        this.cos = Math.cos(rad);
        this.sin = Math.sin(rad);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // take the shorter way round the world
        if (dx >= 0.5) {
            dx -= 1.0;
        } else if (dx < -0.5) {
            dx += 1.0;
        }
        dx *= worldSize;
        double dy = (worldY(location.latitude) - centerY) * worldSize;
        double sx = dx * cos + dy * sin;
        double sy = -dx * sin + dy * cos;
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = point.x - width / 2.0;
        double sy = point.y - height / 2.0;
        double dx = sx * cos - sy * sin;
        double dy = sx * sin + sy * cos;
        return new LatLng(latitude(centerY + dy / worldSize), longitude(centerX + dx / worldSize));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreenLocation(new Point(0, height));
        LatLng nearRight = fromScreenLocation(new Point(width, height));
        LatLng farLeft = fromScreenLocation(new Point(0, 0));
        LatLng farRight = fromScreenLocation(new Point(width, 0));
        LatLngBounds bounds = LatLngBounds.builder().include(nearLeft).include(nearRight).include(farLeft)
                .include(farRight).build();
        double spanX = Math.abs(width * cos) + Math.abs(height * sin);
        if (spanX >= worldSize) {
            // the whole width of the world is in view
            bounds = new LatLngBounds(new LatLng(bounds.southwest.latitude, -180.0),
                    new LatLng(bounds.northeast.latitude, Math.nextDown(180.0)));
        }
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, bounds);
    }

    @Override
    public String toString() {
        return "Projection{camera=" + camera + ", size=" + width + "x" + height + "}";
    }

    static double worldSize(float zoom) {
        return TILE_SIZE * Math.pow(2.0, zoom);
    }

    /** Longitude to x as a fraction of the world width, 0 at -180 and 1 at 180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to y as a fraction of the world height, 0 at the north edge and 1 at the south edge. */
    static double worldY(double latitude) {
        double sinLat = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1.0 + sinLat) / (1.0 - sinLat)) / (4.0 * Math.PI);
    }

    static double longitude(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * worldY))));
    }
}
