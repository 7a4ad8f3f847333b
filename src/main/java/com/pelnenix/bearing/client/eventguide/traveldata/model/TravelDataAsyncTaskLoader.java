/*
 * Builds a TravelDataSet for one event on a background thread. It queries the attachments provider
 * for the event's travel-data record, parses the JSON in its content column into sorted flight and
 * hotel lists, and parses its last_sync column into a Calendar. Parsing failures are logged and
 * leave the matching builder fields unset, so a set is returned even when nothing could be read.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.traveldata.model.contentprovider.AttachmentsContentProvider;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads all the TravelData for an Event.
 */
public class TravelDataAsyncTaskLoader extends AsyncTaskLoader<TravelDataSet> {

    /**
     * Cached result; when non-null, onStartLoading hands it to the client at once instead of
     * waiting for a load.
     */
    TravelDataSet data;

    /**
     * Passed to the provider query to select the attachment that belongs to this event.
     */
    String eventOid;

    /**
     * Loader constructor.
     */
    public TravelDataAsyncTaskLoader(Context context, String eventOid) {
        super(context);

        this.eventOid = eventOid;
    }

    @Override
    public TravelDataSet loadInBackground() {
        TravelDataSet.Builder travelDataSetBuilder = new TravelDataSet.Builder();

        // Get the data from the content provider
        // kind: traveldata
        // disposition: v1
        String[] projection = {
                "content",
                "last_sync"
        };
        Cursor cursor = AttachmentsContentProvider.defaultQuery(getContext().getContentResolver(), eventOid, "traveldata; v1", projection, true);
        try {
            // Only the first row is read. A null cursor or an empty result leaves the builder
            // untouched and yields a set with null lists and a null date.
            if( cursor != null && cursor.moveToFirst()){
                JSONObject travelData = null;
                try {
                    travelData = new JSONObject(cursor.getString(cursor.getColumnIndex("content")));

                    JSONArray flights = travelData.optJSONArray("flight_itineraries");
                    if( flights != null && flights.length() > 0 ){
                        // optJSONObject returns null for an element that is not an object; that
                        // model then has null content, reads as empty, and sorts after dated
                        // flights.
                        List<FlightItinerary> flightList = new ArrayList<>(flights.length());
                        for (int i = 0; i < flights.length(); i++) {
                            FlightItinerary model = new FlightItinerary();
                            model.setContent( flights.optJSONObject(i));
                            flightList.add(model );
                        }
                        // Sorted by departure time through FlightItinerary.compareTo, with undated
                        // entries last.
                        Collections.sort(flightList);
                        // An absent or empty array skips this block, so getFlights later returns
                        // null rather than an empty list; hotels behave the same way.
                        travelDataSetBuilder.flights(flightList);
                    }
                    JSONArray hotels = travelData.optJSONArray("lodging_reservations");
                    if( hotels != null && hotels.length() > 0 ){
                        List<LodgingReservation> hotelList = new ArrayList<>(hotels.length());
                        for (int i = 0; i < hotels.length(); i++) {
                            LodgingReservation model = new LodgingReservation();
                            model.setContent( hotels.optJSONObject(i));
                            hotelList.add(model );
                        }
                        Collections.sort(hotelList);
                        travelDataSetBuilder.hotels(hotelList);
                    }
                    String lastUpdatedAtString = cursor.getString(cursor.getColumnIndex("last_sync"));
                    if( !TextUtils.isEmpty(lastUpdatedAtString)) {
                        DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
                        try {
                            // Parsed with the same pattern as the entry fields; a bad value is
                            // logged and leaves lastUpdatedAt null.
                            travelDataSetBuilder.lastUpdatedAt(df.withOffsetParsed().parseDateTime(lastUpdatedAtString).toCalendar(null));
                        } catch ( IllegalArgumentException e ) {
                            CCLogger.error(TravelData.class, "getCalendarFromKey", "Error parsing date: " + lastUpdatedAtString + "\n Error: " + e.getMessage());
                        }
                    }

                } catch (JSONException e) {
                    // Raised by the JSONObject constructor before any list is set, so the result
                    // then carries no travel entries.
                    CCLogger.error(TravelDataAsyncTaskLoader.class, "loadInBackground", "unable to parse travel data to JSONObject: " + e.getMessage());
                }
            }
        } finally {
            if (cursor != null) {
                // The finally block closes the cursor on every path, including runtime exceptions
                // thrown while parsing.
                cursor.close();
            }
        }

        return travelDataSetBuilder.build();

    }

    @Override
    protected void onStartLoading() {
        if (data != null) {
            deliverResult(data);
        }

        // takeContentChanged returns and clears the flag set when the loader is told its content
        // changed, so a reload runs after a change or when nothing is cached yet.
        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

}
