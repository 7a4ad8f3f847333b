// Stand-in for Google Play services maps: a camera move, applied to the in-memory map's camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final int POSITION = 0;
    private static final int LAT_LNG = 1;
    private static final int LAT_LNG_ZOOM = 2;
    private static final int BOUNDS = 3;

    private final int kind;
    private final CameraPosition position;
    private final LatLng latLng;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;
    private final int padding;

    private CameraUpdate(int kind, CameraPosition position, LatLng latLng, float zoom, LatLngBounds bounds,
                         int width, int height, int padding) {
        this.kind = kind;
        this.position = position;
        this.latLng = latLng;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate toPosition(CameraPosition position) {
        return new CameraUpdate(POSITION, position, null, 0f, null, 0, 0, 0);
    }

    static CameraUpdate toLatLng(LatLng latLng) {
        return new CameraUpdate(LAT_LNG, null, latLng, 0f, null, 0, 0, 0);
    }

    static CameraUpdate toLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(LAT_LNG_ZOOM, null, latLng, zoom, null, 0, 0, 0);
    }

    static CameraUpdate toBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(BOUNDS, null, null, 0f, bounds, width, height, padding);
    }

    /** The camera after this update, starting from the current one (zoom is not yet clamped). */
    CameraPosition apply(CameraPosition current) {
        switch (kind) {
            case POSITION:
                return position;
            case LAT_LNG:
                return new CameraPosition(latLng, current.zoom, current.tilt, current.bearing);
            case LAT_LNG_ZOOM:
                return new CameraPosition(latLng, zoom, current.tilt, current.bearing);
            default:
                return fitBounds();
        }
    }

    /**
     * Centres the bounds (in projected space) and takes the largest zoom at which they fit in a
     * width x height box less the padding on every side; bearing and tilt become 0.
     */
    private CameraPosition fitBounds() {
        int availableWidth = width - 2 * padding;
        int availableHeight = height - 2 * padding;
        if (availableWidth <= 0 || availableHeight <= 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int, int, int): "
                    + "View size is too small after padding is applied.");
        }
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            // the bounds cross the antimeridian
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast.latitude);
        double south = Projection.worldY(bounds.southwest.latitude);
        double spanX = (east - west) * Projection.TILE_SIZE;
        double spanY = (south - north) * Projection.TILE_SIZE;
        double scale = Math.min(spanX > 0 ? availableWidth / spanX : Double.POSITIVE_INFINITY,
                spanY > 0 ? availableHeight / spanY : Double.POSITIVE_INFINITY);
        float fitZoom = Double.isInfinite(scale) ? Float.MAX_VALUE : (float) (Math.log(scale) / Math.log(2.0));
        LatLng center = new LatLng(Projection.latitude((north + south) / 2.0),
                Projection.longitude((west + east) / 2.0));
        return new CameraPosition(center, fitZoom, 0f, 0f);
    }
}
