/*
 * Turns one hotel booking's JSON into detail rows and orders bookings by check-in time, reading
 * every value through the TravelData key lookups.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewHeaderItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * LodgingReservation model
 */
public class LodgingReservation extends TravelData implements Comparable<LodgingReservation>{


    /**
     * Drawable comes from the app-specific R class, while the row titles come from
     * com.pelnenix.bearing.R.
     */
    public int getIcon() {
        // Only the icon comes from the app-specific R; row titles use the library's R.
        return R.drawable.hotel_icon;
    }

    @Override
    public List<Object> generateDetailedListItem() {
        // The header always comes first and carries the check-in date, or null when that value is
        // missing or unparseable.
        List<Object> listItems = new ArrayList<>();

        // Header
        TravelDataViewHeaderItem headerItem =
                new TravelDataViewHeaderItem.Builder()
                        .icon(getIcon())
                        .date( getCalendarFromKey("check_in" ))
                        .build();
        listItems.add(headerItem);

        // Item type 0 = date
        addTravelDataViewItemTypeString(listItems, "guest_name", com.pelnenix.bearing.R.string.travel_data_hotel_guest_name);
        addTravelDataViewItemTypeString(listItems, "confirmation",com.pelnenix.bearing.R.string.travel_data_hotel_booking_confirmation_number);
        addTravelDataViewItemTypeString(listItems, "lodging_name",com.pelnenix.bearing.R.string.travel_data_hotel_name);
        addTravelDataViewItemTypeString(listItems, "address",com.pelnenix.bearing.R.string.travel_data_hotel_address);
        addTravelDataViewItemTypeString(listItems, "phone_number",com.pelnenix.bearing.R.string.travel_data_hotel_phone);
        addTravelDataViewItemTypeCalendar(listItems, "check_in",com.pelnenix.bearing.R.string.travel_data_hotel_checkin_date, 0);
        addTravelDataViewItemTypeCalendar(listItems, "check_out",com.pelnenix.bearing.R.string.travel_data_hotel_checkout_date, 0);
        addTravelDataViewItemTypeString(listItems, "room_type",com.pelnenix.bearing.R.string.travel_data_hotel_room_type);
        addTravelDataViewItemTypeString(listItems, "roommate",com.pelnenix.bearing.R.string.travel_data_hotel_roommate);


        return listItems;
    }

    @Override
    public int compareTo(LodgingReservation other) {
        Calendar thisChecKIn = getCalendarFromKey("check_in");
        Calendar otherCheckIn = other.getCalendarFromKey("check_in");
        // Bookings without a check-in sort last. A dated booking compared with an undated one
        // returns -1, so the dated one comes first, and two undated bookings are equal.
        if( thisChecKIn == null && otherCheckIn != null){
            return 1;
        }else if(thisChecKIn != null && otherCheckIn == null){
            return -1;
        }else if( thisChecKIn == null && otherCheckIn == null){
            return 0;
        }else{
            return thisChecKIn.compareTo(otherCheckIn);
        }

    }
}
