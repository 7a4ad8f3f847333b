/*
 * Hosts a Google Maps MapView inside an abstract map fragment and adapts the shared marker logic
 * to it. It forwards fragment lifecycle calls to the MapView. Once the map is ready, it sets the
 * camera from the saved position or from map settings and creates a fresh MapOverlay that pairs
 * each marker with its location. Search and reload requests end in removeAllMarkers and
 * showMarkersAtLocations, and a pending popup location is reopened when its marker reappears.
 * Across pauses and configuration changes it keeps the camera position and the oid of the marker
 * whose info window is open. On first resume it asks the host activity's permission manager for
 * storage access, and if Play services only became usable after the view was created, it starts
 * the map again.
 */
package com.pelnenix.bearing.client.eventguide.map;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.maps.constants.CCMapConstants;
import com.pelnenix.bearing.client.maps.model.location.LocationWrapperFactory;
import com.pelnenix.bearing.client.maps.view.popup.PopupHelper;
import com.pelnenix.bearing.client.model.Map;
import com.pelnenix.bearing.client.util.permissions.ManagedPermissionActivity;
import com.pelnenix.bearing.client.util.permissions.PermissionDelegate;
import com.pelnenix.bearing.client.util.permissions.PermissionManager;
import com.pelnenix.util.analytics.TrackedActionType;
import com.pelnenix.util.analytics.TrackedParameterMap;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Set;

abstract public class BaseExtendedMapFragment extends BaseMapFragment implements CCMapConstants, ManagedPermissionActivity, GoogleMap.OnMapLoadedCallback, OnMapReadyCallback {
    /**
     * Kept current by the camera-change listener, saved under "CameraPosition", and restored in
     * onCreate. When it is non-null, the default camera from the map settings is skipped.
     */
    protected CameraPosition cameraPosition;

    /**
     * Recreated on every setupGoogleMap call. Every marker method here does nothing while it is
     * null.
     */
    protected MapOverlay itemizedOverlay;
    private MapView mapView;
    private GoogleMapInitializer initializer;

    /**
     * Null until onMapReady delivers the map. Every method that uses it checks for null first.
     */
    private GoogleMap extendedMap;

    /**
     * Non-null once a polling runnable has been scheduled, which keeps
     * showCurrentCalloutInfoWindow from scheduling a second poller.
     */
    private Runnable mapLoadedCheck;
    private boolean isMapLoaded = false;
    /**
     * Makes the permission request in onResume happen once per fragment instance.
     */
    private boolean hasAskedPermission = false;
    private boolean playServicesAvailable;
    Handler handler = new Handler();

    @Override
    public PermissionManager getPermissionManager() {
        // Permission requests are made through the host activity's manager in onResume, not
        // through this fragment.
        return null;
    }

    public GoogleMapInitializer getInitializer() {
        if (initializer == null) {
            initializer = new GoogleMapInitializer(true);
        }
        return initializer;
    }

    public GoogleMap getExtendedMap() {
        return this.extendedMap;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore the camera position from a previous instance
        if (savedInstanceState != null && savedInstanceState.containsKey("CameraPosition")) {
            cameraPosition = savedInstanceState.getParcelable("CameraPosition");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mapView = (MapView) view.findViewById(R.id.map);
        // If the user cancels the Play services dialog, the fragment leaves by acting as if back
        // was pressed.
        playServicesAvailable = getInitializer().checkAndShowPlayServicesDialog(getActivity(), new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                onBackPressed();
            }
        });
        if (playServicesAvailable) {
            if (mapView != null) {
                // The MapView is created with a null bundle, so its own saved state is not
                // restored. The camera comes from cameraPosition instead, once onMapReady runs.
                mapView.onCreate(null);
                mapView.onResume();
                mapView.getMapAsync(this);
            }
            if (getTheMap() != null) {
                // The location footer is clicked automatically only when the screen has not
                // rotated, there is no search or specified location, no popup is pending, and the
                // area-marker overlap ratio is above 0.5. In every other case the markers are
                // reloaded, for the submitted search or else for the primary locations.
                if (rotationState != null && !rotationState.hasRotated() && !isSearchingOrHasSpecifiedLocation()
                        && TextUtils.isEmpty(popupLocationOid)
                        && isOverlapRatioLargerThenThreshold()) {
                    view.findViewById(R.id.cc_event_map_footer_location).performClick();
                } else {
                    Bundle args = new Bundle();

                    if (!TextUtils.isEmpty(submittedSearchString)) {
                        args.putString("search", submittedSearchString);
                    } else {
                        args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                    }
                    reloadMarkers(args);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        logMetricPageViewed();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        if (!hasAskedPermission) {
            hasAskedPermission = true;
            // The grant path covers Play services becoming usable after onViewCreated found them
            // missing. It creates the MapView again and reloads markers. Unlike onViewCreated, it
            // always sends the primary location oids, and it adds the search string as well when
            // one is set.
            PermissionDelegate task = new PermissionDelegate(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) {
                @Override
                public void onPermissionGranted() {
                    if (!playServicesAvailable && getInitializer().playServicesAvailable(getActivity())) {
                        BaseExtendedMapFragment.super.onResume();
                        playServicesAvailable = true;
                        if (mapView != null) {
                            mapView.onCreate(null);
                            mapView.onResume();
                            mapView.getMapAsync(BaseExtendedMapFragment.this);
                        }

                        if (getTheMap() != null) {
                            Bundle args = new Bundle();

                            if (!TextUtils.isEmpty(submittedSearchString)) {
                                args.putString("search", submittedSearchString);
                            }

                            args.putStringArrayList("locationOids", (ArrayList<String>) getPrimaryLocationOids());
                            reloadMarkers(args);
                        }
                    }
                }

                @Override
                public void onPermissionDenied() {
                    // If the user refuses, only a short toast is shown and the map flow continues
                    // as before.
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(com.pelnenix.bearing.R.string.map_storage_permission_denial_toast), Toast.LENGTH_SHORT);
                    toast.show();
                }
            };
            // The request is made only when the host activity manages permissions; otherwise the
            // task is never run.
            if (getActivity() instanceof ManagedPermissionActivity) {
                ((ManagedPermissionActivity) getActivity()).getPermissionManager().requestPermission(34, Manifest.permission.WRITE_EXTERNAL_STORAGE, task);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        // remember which marker's info window is shown
        if (getExtendedMap() != null && itemizedOverlay != null) {
            // Records the oid of the marker whose info window is open, so addMarker can show that
            // callout again later. If several report as shown, the last one in the set wins.
            Set<Marker> markers = itemizedOverlay.getMarkers();
            for (Marker m : markers) {
                if (m.isInfoWindowShown()) {
                    LocationWrapperFactory.BaseLocation location = itemizedOverlay.getLocationForMarker(m);
                    popupLocationOid = location.getLocationOid();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        if (mapView != null) {
            // The MapView saves into the same bundle before the fragment's own state is added.
            mapView.onSaveInstanceState(bundle);
        }
        super.onSaveInstanceState(bundle);
        // The camera and popup are saved only when a map and an overlay exist, so a fragment whose
        // map never became ready saves neither.
        if (getExtendedMap() != null && itemizedOverlay != null) {
            bundle.putParcelable("CameraPosition", cameraPosition);
            if (!TextUtils.isEmpty(popupLocationOid)) {
                bundle.putString("popup_location", popupLocationOid);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getExtendedMap() != null) {
            // Clearing removes the markers and other overlays from the map before the MapView is
            // destroyed.
            getExtendedMap().clear();
        }
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    private boolean isOverlapRatioLargerThenThreshold() {
        // A missing or empty setting counts as "0". For example, "0.6" returns true, while "0.5"
        // returns false because the comparison is strict. A value that is not a number makes
        // Float.parseFloat throw.
        String overlapRatio = (String) getMapSettings().get("map.areaMarkerOverlapRatio");
        if (TextUtils.isEmpty(overlapRatio)) {
            overlapRatio = "0";
        }

        return Float.parseFloat(overlapRatio) > 0.5f;
    }

    @Override
    public void onMapLoaded() {
        // Set by the callback that setupGoogleMap registers. showCurrentCalloutInfoWindow polls
        // this flag.
        isMapLoaded = true;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        extendedMap = googleMap;
        setupGoogleMap();
    }

    @Override
    public void onNoMoreResults(boolean isSearchLoader) {
        // Once the loading has finished, the chosen callout, if any, is shown.
        showCurrentCalloutInfoWindow();
    }

    @Override
    public void onNoResultsForSearch() {
        // Posted to the UI thread, so the toast is raised on the main thread whatever thread calls
        // this.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getActivity(), com.pelnenix.bearing.R.string.search_returned_no_results, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void removeAllMarkers() {
        clearGoogleMapMarkers();
    }

    @Override
    public void showMarkersAtLocations(LocationWrapperFactory.BaseLocation... data) {
        addMarkers(data);
    }

    @Override
    public int getLayoutId() {
        // Without a map model, the not-found layout is used, and onViewCreated then finds no map
        // to load.
        return getTheMap() == null ? R.layout.view_map_notfound : R.layout.view_map_geo;
    }

    //helper methods used to adapt the map overlay code to geo
    protected synchronized void clearGoogleMapMarkers() {
        // Synchronized so that two callers cannot clear at the same time. Each marker is removed
        // from the map before the overlay forgets its marker-to-location pairs.
        GoogleMap map = getExtendedMap();
        if (map != null && itemizedOverlay != null) {
            Set<Marker> markers = itemizedOverlay.getMarkers();
            for (Marker marker : markers) {
                marker.remove();
            }
            itemizedOverlay.clearAllMarkers();
        }
    }

    protected void setupGoogleMap() {
        GoogleMap gMap = getExtendedMap();
        if (gMap != null) {
            // Reset before the callback is registered, so callouts wait for this map's own load
            // event.
            isMapLoaded = false;
            gMap.setOnMapLoadedCallback(this);
            getInitializer().init(gMap);
            // The default camera is built only when no position was saved or tracked and all three
            // settings exist. For example, latitude "40.0", longitude "-75.0" and minZoom "15"
            // give a camera at (40, -75) with zoom 15.
            if (cameraPosition == null && getMapSettings().get("map.coverage.center.latitude") != null
                    && getMapSettings().get("map.coverage.center.longitude") != null
                    && getMapSettings().get("map.minZoom") != null) {
                double centerLat = Double.valueOf((String) getMapSettings().get("map.coverage.center.latitude"));
                double centerLng = Double.valueOf((String) getMapSettings().get("map.coverage.center.longitude"));
                float startZoom = Float.parseFloat((String) getMapSettings().get("map.minZoom"));
                LatLng center = new LatLng(centerLat, centerLng);
                cameraPosition = CameraPosition.fromLatLngZoom(center, startZoom);
            }
            if (cameraPosition != null) {
                gMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
            // A new overlay replaces any old one. Markers added earlier are no longer tracked by
            // it.
            itemizedOverlay = new MapOverlay(getMapOid());
            gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    if (itemizedOverlay != null) {
                        PopupHelper ph = itemizedOverlay.getPopupHelper();
                        if (ph != null) {
                            ph.navigateToDetail();
                        }
                    }
                }
            });
            // Google Maps calls getInfoWindow first. Because getInfoContents returns null, the
            // default window is used only when the overlay returns no view.
            gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                @Override
                public View getInfoContents(Marker marker) {
                    return null;
                }

                @Override
                public View getInfoWindow(Marker marker) {
                    View v = null;
                    if (itemizedOverlay != null) {
                        View fragmentView = getView();
                        if (fragmentView != null) {
                            LocationWrapperFactory.BaseLocation location = itemizedOverlay.getLocationForMarker(marker);
                            if (location != null) {
                                // Logged every time an info window is built for a known location.
                                AnalyticsEngine.logEventLocationNavigated(Map.getMapTypeStringForMetrics(getTheMap()), location.getLocationOid(), location.getTitle());
                            }
                            v = itemizedOverlay.showMarker(marker, getActivity(), fragmentView.findViewById(R.id.map));
                        }
                    }
                    return v;
                }
            });
            gMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // Keeps the latest position, so pausing, saving state or a second
                    // setupGoogleMap call restores the user's view.
                    BaseExtendedMapFragment.this.cameraPosition = cameraPosition;
                }
            });

            Map map = getTheMap();
            if (map != null) {
                getActivity().setTitle(map.getName());
            }
        }
    }

    protected void reloadMarkers(Bundle args) {
        // A plain reload runs only when doSearch reports that it did not handle the arguments.
        if (!doSearch(args)) {
            this.getMapMarkerManager().reload();
        }
    }

    private void showCurrentCalloutInfoWindow() {
        // Until the map has loaded, a runnable checks every 100 ms and calls this method again
        // once the flag is set. It stops once the fragment is no longer added.
        if (!isMapLoaded && mapLoadedCheck == null) {
            mapLoadedCheck = new Runnable() {
                public void run() {
                    if (isAdded()) {
                        if (isMapLoaded) {
                            showCurrentCalloutInfoWindow();
                        } else {
                            //Schedule self again in 100ms until the map has loaded
                            handler.postDelayed(mapLoadedCheck, 100);
                        }
                    }
                }
            };
            handler.postDelayed(mapLoadedCheck, 100);
        } else {
            GoogleMap map = getExtendedMap();
            // Pans to each visible marker whose location equals the current callout and opens its
            // info window.
            if (map != null && itemizedOverlay != null && getMapMarkerManager().getCurrentCalloutLocation() != null) {
                Set<Marker> markers = itemizedOverlay.getMarkers();
                for (Marker marker : markers) {
                    if (getMapMarkerManager().getCurrentCalloutLocation().equals(itemizedOverlay.getLocationForMarker(marker)) && marker.isVisible()) {
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                        marker.showInfoWindow();
                    }
				}
			}
        }
    }

    private void addMarkers(LocationWrapperFactory.BaseLocation... geographicalLocations) {
        // A null or empty batch adds nothing.
        if (geographicalLocations == null || geographicalLocations.length == 0) {
            return;
        }
        for (LocationWrapperFactory.BaseLocation location : geographicalLocations) {
            addMarker(location);
        }
    }

    /**
     * The base options carry only the position. Subclasses can override this method to style
     * markers.
     */
    protected MarkerOptions markerOptions(LocationWrapperFactory.BaseLocation location) {
        final MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(location.getPoint());
        return markerOptions;
    }

    private void addMarker(LocationWrapperFactory.BaseLocation location) {
        if (location != null) {
            if (itemizedOverlay != null) {
                GoogleMap map = getExtendedMap();
                if (map != null) {
                    final MarkerOptions markerOptions = markerOptions(location);
                    Marker marker = map.addMarker(markerOptions);
                    if (marker != null) {
                        // The pairing lets info-window building, pausing and callout lookup map a
                        // marker back to its location.
                        itemizedOverlay.setLocationForMarker(marker, location);
                        // When this is the location whose popup was open before, it becomes the
                        // current callout and is shown. The oid is then cleared so the popup is
                        // reopened only once.
                        if (!TextUtils.isEmpty(popupLocationOid) && location.getLocationOid().equals(popupLocationOid)) {
                            // If we're waiting for this callout, display this callout
                            getMapMarkerManager().setCurrentCalloutLocation(location);
                            showCurrentCalloutInfoWindow();
                            popupLocationOid = null;
                        }
                    }
                }
            }
        }
    }

    public void logMetricPageViewed() {
        TrackedParameterMap metricsStringValues = new TrackedParameterMap();
        if (getTheMap() != null) {
            // The view title has the form "<map type>: <map name>" and is added only when there is
            // a map model.
            metricsStringValues.put(TrackedParameterType.VIEW_TITLE, String.format("%s: %s", Map.getMapTypeStringForMetrics(getTheMap()), getTheMap().getName()));
        }
        AnalyticsEngine.pageViewed(TrackedActionType.EVENT_PAGE_VIEWED, TrackedParameterType.VIEW_TYPE_DETAIL, null, getArguments(), metricsStringValues);
    }

}
