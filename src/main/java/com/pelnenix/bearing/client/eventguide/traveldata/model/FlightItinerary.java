/*
 * Turns one flight's JSON into the ordered rows of a detail list and orders flights by departure
 * time. Values come through the TravelData key lookups, so the header, the rows and the sort all
 * read the same "departing_datetime" field, which is parsed afresh on each call.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * FlightItinerary model.
 */
public class FlightItinerary extends TravelData implements Comparable<FlightItinerary> {


    /**
     * Drawable comes from the app-specific R class, while the string titles below come from
     * com.pelnenix.bearing.R.
     */
    public int getIcon() {
        // Only the icon resource is taken from the app-specific R; row titles use the library's R.
        return R.drawable.travel_icon;
    }

    @Override
    public List<Object> generateDetailedListItem() {
        // The header is always the first element, even when the departure value is missing or
        // unparseable, in which case it gets a null date.
        List<Object> listItems = new ArrayList<>();

        // Header
        TravelDataViewHeaderItem headerItem =
                new TravelDataViewHeaderItem.Builder()
                        .icon(getIcon())
                        .date( getCalendarFromKey("departing_datetime"))
                        .build();
        listItems.add(headerItem);

        // Item types: 0 = date, 1 = time
        addTravelDataViewItemTypeString(listItems, "passenger_name",com.pelnenix.bearing.R.string.travel_data_flight_passenger_name);
        addTravelDataViewItemTypeString(listItems, "airline_name",com.pelnenix.bearing.R.string.travel_data_flight_airline);
        addTravelDataViewItemTypeString(listItems, "number",com.pelnenix.bearing.R.string.travel_data_flight_flight_number);
        addTravelDataViewItemTypeString(listItems, "confirmation",com.pelnenix.bearing.R.string.travel_data_flight_confirmation_number);
        addTravelDataViewItemTypeString(listItems, "departing_location",com.pelnenix.bearing.R.string.travel_data_flight_departing_from);
        // The same departure value is added twice, once as a date row and once as a time row;
        // arrival below follows the same pattern.
        addTravelDataViewItemTypeCalendar(listItems, "departing_datetime",com.pelnenix.bearing.R.string.travel_data_flight_departure_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "departing_datetime",com.pelnenix.bearing.R.string.travel_data_flight_departure_time, 1);
        addTravelDataViewItemTypeString(listItems, "arriving_location",com.pelnenix.bearing.R.string.travel_data_flight_arriving_to);
        addTravelDataViewItemTypeCalendar(listItems, "arriving_datetime",com.pelnenix.bearing.R.string.travel_data_flight_arrival_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "arriving_datetime",com.pelnenix.bearing.R.string.travel_data_flight_arrival_time, 1);
        addTravelDataViewItemTypeString(listItems, "class",com.pelnenix.bearing.R.string.travel_data_flight_class);
        addTravelDataViewItemTypeString(listItems, "seat",com.pelnenix.bearing.R.string.travel_data_flight_seat_number);
        addTravelDataViewItemTypeString(listItems, "note", com.pelnenix.bearing.R.string.travel_data_flight_passenger_note);


        return listItems;
    }

    @Override
    public int compareTo(FlightItinerary other) {
        // Each comparison parses both departure strings again, so sorting repeats that parse work
        // on every compare.
        Calendar departingDatetime = this.getCalendarFromKey("departing_datetime");
        Calendar departingDatetimeOther = other.getCalendarFromKey("departing_datetime");
        // Flights without a usable departure time sort after all dated ones: if this one has no
        // date and the other has, 1 places this one later. Two undated flights compare equal and
        // keep their relative order under a stable sort such as Collections.sort.
        if( departingDatetime == null && departingDatetimeOther != null){
            return 1;
        }else if(departingDatetime != null && departingDatetimeOther == null){
            return -1;
        }else if( departingDatetime == null && departingDatetimeOther == null){
            return 0;
        }else{
            return departingDatetime.compareTo(departingDatetimeOther);
        }


    }
}
