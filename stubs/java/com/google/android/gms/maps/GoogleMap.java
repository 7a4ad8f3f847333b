// Stand-in for Google Play services maps: no renderer; keeps the map's state in memory
// (camera, markers, tile overlays, map type, UI settings and listeners). A tap on a marker opens its
// info window, whose view the MapView shows.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private final MarkerOwner markerOwner = new MarkerOwner();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0.0, 0.0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;

    private OnCameraChangeListener cameraChangeListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private boolean loaded;
    private boolean destroyed;
    private boolean cameraChangePending;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markerOwner);
        if (marker.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        markers.add(marker);
        return marker;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    /** Removes every marker and tile overlay. */
    public void clear() {
        hideInfoWindow();
        markers.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** Moves at once; the camera-change listener hears the final position on the main looper. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(cameraPosition);
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        double latitude = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, next.target.latitude));
        cameraPosition = new CameraPosition(new LatLng(latitude, next.target.longitude), zoom, next.tilt, next.bearing);
        notifyCameraChange();
    }

    /** There is no animation: the camera jumps to the end position, as moveCamera does. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(cameraPosition, mapView.getWidth(), mapView.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Called once, on the main looper, when the map is loaded (at once if it already is). */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            postMapLoaded();
        }
    }

    /** MapView: the map counts as rendered once it is created and resumed. */
    void markLoaded() {
        if (!loaded && !destroyed) {
            loaded = true;
            postMapLoaded();
        }
    }

    /** MapView.onDestroy: drop the content and stop calling listeners. */
    void destroy() {
        clear();
        destroyed = true;
        cameraChangeListener = null;
        infoWindowClickListener = null;
        infoWindowAdapter = null;
        mapClickListener = null;
        mapLoadedCallback = null;
    }

    /**
     * MapView: a tap at view pixel (x, y). A tap within 24 dp of a marker opens its info window (as
     * the real map does without a marker click listener). A tap on the shown info window (its view's measured size,
     * bottom centre on the marker) is an info-window click; any other tap closes the info window
     * and is a map click.
     */
    void onTap(float x, float y) {
        if (destroyed) {
            return;
        }
        // Hit testing uses a fixed square of 24 dp around the marker's point, not the marker
        // icon's bounds and anchor as the real map does.
        float reach = 24 * mapView.getResources().getDisplayMetrics().density;
        for (int i = markers.size() - 1; i >= 0; i--) {
            Point at = getProjection().toScreenLocation(markers.get(i).getPosition());
            if (markers.get(i).isVisible() && Math.abs(at.x - x) <= reach && Math.abs(at.y - y) <= reach) {
                // A marker tap here only opens the info window; by default the real map also moves
                // the camera to the marker.
                markers.get(i).showInfoWindow();
                return;
            }
        }
        if (infoWindowMarker != null && infoWindowView != null) {
            Point anchor = getProjection().toScreenLocation(infoWindowMarker.getPosition());
            int w = infoWindowView.getWidth();
            int h = infoWindowView.getHeight();
            if (w == 0 || h == 0) {
                infoWindowView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                w = infoWindowView.getMeasuredWidth();
                h = infoWindowView.getMeasuredHeight();
            }
            if (x >= anchor.x - w / 2f && x <= anchor.x + w / 2f && y >= anchor.y - h && y <= anchor.y) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                }
                return;
            }
        }
        hideInfoWindow();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
        }
    }

    private void notifyCameraChange() {
        if (cameraChangePending) {
            return;
        }
        cameraChangePending = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                cameraChangePending = false;
                if (!destroyed && cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(cameraPosition);
                }
            }
        });
    }

    private void postMapLoaded() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                OnMapLoadedCallback callback = mapLoadedCallback;
                mapLoadedCallback = null;
                if (!destroyed && callback != null) {
                    callback.onMapLoaded();
                }
            }
        });
    }

    private void hideInfoWindow() {
        if (infoWindowView != null) {
            mapView.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }

    /** The map side of the markers, kept off the public GoogleMap API. */
    private final class MarkerOwner implements Marker.Owner {
        @Override
        public void removeMarker(Marker marker) {
            if (marker == infoWindowMarker) {
                hideInfoWindow();
            }
            markers.remove(marker);
        }

        /**
         * The window's view comes from the InfoWindowAdapter; without a view nothing is shown. A click on
         * the shown view is an info-window click.
         */
        @Override
        public void showInfoWindow(Marker marker) {
            if (destroyed || !markers.contains(marker) || !marker.isVisible()) {
                return;
            }
            hideInfoWindow();
            // Without an adapter, or when both adapter methods give null, nothing is shown here;
            // the real map falls back to a default window built from the marker's title and
            // snippet.
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            if (view != null) {
                infoWindowMarker = marker;
                infoWindowView = view;
                // The view is added as a live child and placed only once; the real map draws it as
                // a static image that follows the marker when the camera moves, and moveCamera
                // here never repositions it.
                mapView.showInfoWindow(view, getProjection().toScreenLocation(marker.getPosition()), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (infoWindowClickListener != null && infoWindowMarker != null) {
                            infoWindowClickListener.onInfoWindowClick(infoWindowMarker);
                        }
                    }
                });
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    }
}
