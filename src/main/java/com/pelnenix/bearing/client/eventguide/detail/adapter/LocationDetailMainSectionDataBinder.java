/*
 * Shows one location record as a single RecyclerView row with a name, an embedded map with a
 * marker, and an optional note and bookmark bar. newViewHolder inflates the row and starts the
 * MapView once, and the GoogleMap then arrives later through onMapReady. bindViewHolder stores the
 * coordinates and URL on the holder and draws the map at once only if the GoogleMap has already
 * arrived; otherwise onMapReady draws it using the stored fields. Clicks on the two buttons go to
 * the section's detail callback, with index 0 for the note and 1 for the bookmark.
 */
package com.pelnenix.bearing.client.eventguide.detail.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.map.GoogleMapInitializer;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBindAdapter;
import com.pelnenix.bearing.client.global.adapter.RecyclerViewDataBinder;
import com.pelnenix.bearing.client.model.LocationDetailMainSection;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.view.StyledCustomToggleButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class LocationDetailMainSectionDataBinder extends RecyclerViewDataBinder<LocationDetailMainSectionDataBinder.ViewHolder> {

    /**
     * The one section this binder renders. When it is null, bindViewHolder leaves every view in
     * the row as inflated.
     */
    private final LocationDetailMainSection data;


    public LocationDetailMainSectionDataBinder(RecyclerViewDataBindAdapter dataBindAdapter, LocationDetailMainSection data) {
        super(dataBindAdapter);
        this.data = data;
    }

    @Override
    public ViewHolder newViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_location_detail_main_section, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.initializeMapView(); //initialize the MapView once, when the ViewHolder is created
        return viewHolder;
    }

    @Override
    public void bindViewHolder(ViewHolder holder, int position) {
        if (data != null){
            setupTextView(holder.name, data.getName());
            // The fields must be set before setupMap runs, because setupMap and its map-click
            // listener read latitude, longitude and url from the holder rather than from data.
            holder.setupMapData(data.getLatitude(), data.getLongitude(), data.getUrl());
            // While the map is still loading, googleMap is null, so drawing is left to onMapReady,
            // which calls setupMap with the fields set just above.
            if (holder.googleMap != null){
                holder.setupMap();
            }
            // A new OpenedEvent is created on every bind to ask whether the personal features are
            // on. When they are off, the bar and divider are hidden and no click listeners are
            // attached to the buttons.
            OpenedEvent oe= new OpenedEvent();
            if(oe.isMyStuffEnabled()) {
                holder.buttonArea.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.VISIBLE);

                setupNoteButton(holder.noteButton);
                setupBookmarkButton(holder.bookmarkButton);
            } else {
                holder.buttonArea.setVisibility(View.GONE);
                holder.divider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hides the view with GONE when the text is null or empty, so it takes no layout space;
     * otherwise it shows the view and sets the text.
     */
    private void setupTextView(TextView view, String text) {
        if (!TextUtils.isEmpty(text)) {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setupNoteButton(StyledCustomToggleButton button) {
        // The checked state only mirrors data.hasNote(); a click is handed to the callback and
        // does not change the state here. The callback is fetched at click time, so one set on
        // data after binding is still reached.
        button.setCheckedState(data.hasNote());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //let the main view handle the note button
                BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
                if(mainCallback != null){
                    mainCallback.bottomButtonClicked(0);
                }
            }
        });
    }

    private void setupBookmarkButton(StyledCustomToggleButton button) {
        button.setCheckedState(data.isBookmarked());
        Context context = button.getContext();
        // The label is chosen from isSelected() right after setCheckedState, so it matches the
        // bookmark state only as far as setCheckedState sets the selected flag.
        button.setText(button.isSelected() ? context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmarked) : context.getString(com.pelnenix.bearing.R.string.detail_page_action_bar_bookmark));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BasicDetailMainCallback mainCallback = data.getDetailMainCallback();
                if(mainCallback != null){
                    // Index 1 tells the callback that the bookmark button was pressed, as opposed
                    // to 0 for the note.
                    mainCallback.bottomButtonClicked(1);
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        // The section always has exactly one row.
        return 1;
    }


    /**
     * Container for the views of this holder, including the MapView [Google Maps]
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements OnMapReadyCallback{
        final TextView name;
        final MapView mapView;
        final StyledCustomToggleButton noteButton, bookmarkButton;
        // context variables for the google maps back end
        Double latitude, longitude;
        /**
         * Null until onMapReady delivers the map; bindViewHolder checks it to decide whether to
         * draw now or wait.
         */
        GoogleMap googleMap;
        public final View buttonArea;
        public final View divider;

        /**
         * Nx URL opened as an activity when the map is tapped.
         */
        String url;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.view_location_detail_name);
            mapView = (MapView)itemView.findViewById(R.id.map);
            noteButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_note);
            bookmarkButton = (StyledCustomToggleButton)itemView.findViewById(R.id.view_basic_detail_buttonbar_bookmark);
            buttonArea = itemView.findViewById(R.id.view_person_detail_main_buttonbar);
            divider = itemView.findViewById(R.id.view_location_detail_divider);

        }

    // Google Maps methods
    public void setupMapData(Double latitude, Double longitude, String url){
        this.latitude = latitude;
        this.longitude = longitude;
        this.url = url;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Initialising Maps before CameraUpdateFactory is used below makes sure the factory can
        // build camera updates.
        MapsInitializer.initialize(itemView.getContext());
        this.googleMap = googleMap;
        setupMap();
    }

    public void setupMap(){
        if (googleMap != null) {
            // The camera and the marker both use the stored coordinates; zoom 12 frames the area
            // around the point rather than a single street.
            CameraPosition cameraPosition = CameraPosition.fromLatLngZoom(new LatLng(latitude, longitude), 12);
            new GoogleMapInitializer(false).init(googleMap);
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)));
            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // A tap anywhere on the map opens the stored url through IntentBuilder, using the
            // MapView's context to start the activity.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    IntentBuilder builder = new IntentBuilder();
                    Context c = mapView.getContext();
                    c.startActivity(builder.buildBaseActivityIntentFromNxUrl(c, url));
                }
            });
        }
    }

    public void initializeMapView() {
        if (mapView != null) {
            // Initialise the MapView
            mapView.onCreate(null);
            // The MapView receives no lifecycle calls from an activity here, so onCreate with no
            // saved state and onResume are forwarded by hand; the map needs them before it renders
            // inside the row.
            mapView.onResume();
            // Set the map ready callback to receive the GoogleMap object
            mapView.getMapAsync(this);
            ViewGroup.LayoutParams params = mapView.getLayoutParams();
            // The map height is 30% of the screen height in pixels. On a 1920 px tall display this
            // gives (int)(1920 × 0.3) = 576 px.
            params.height = (int) (itemView.getContext().getResources().getDisplayMetrics().heightPixels * 0.3);
            mapView.setLayoutParams(params);
        }
    }

    }
}
