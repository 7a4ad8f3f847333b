/*
 * Holds an event's travel data as flight and hotel lists plus a last-update time. It is assembled
 * through Builder, and any field left unset stays null in the built set.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import java.util.Calendar;
import java.util.List;

/**
 * Data model for TravelData event.
 */
public class TravelDataSet {

    private List<FlightItinerary> flights;
    private List<LodgingReservation> hotels;
    private Calendar lastUpdatedAt;

    private TravelDataSet(Builder builder){
        this.flights = builder.flights;
        this.hotels = builder.hotels;
        this.lastUpdatedAt = builder.lastUpdatedAt;
    }

    /**
     * Counts the kinds that have at least one entry, from 0 to 2; for example, three flights and
     * null hotels give 1.
     */
    public int getNumOfKind(){
        int num = 0;
        if( flights != null && flights.size() > 0 ){
            num++;
        }
        if( hotels != null && hotels.size() > 0 ){
            num++;
        }
        return num;
    }

    /**
     * Returns the stored list itself, which is null when the builder never received one.
     */
    public List<FlightItinerary> getFlights() {
        return flights;
    }

    public List<LodgingReservation> getHotels() {
        return hotels;
    }

    public Calendar getLastUpdatedAt() {
        return lastUpdatedAt;
    }

    /**
     * Builder Pattern.
     */
    public static class Builder{

        private List<FlightItinerary> flights;
        private List<LodgingReservation> hotels;
        private Calendar lastUpdatedAt;

        public TravelDataSet build(){
            return new TravelDataSet(this);
        }

        /**
         * Keeps the caller's list reference, so later changes to that list show in any set built
         * from it.
         */
        public Builder flights(List<FlightItinerary> flights) {
            this.flights = flights;
            return this;
        }

        public Builder hotels(List<LodgingReservation> hotels) {
            this.hotels = hotels;
            return this;
        }

        public Builder lastUpdatedAt(Calendar lastUpdatedAt){
            this.lastUpdatedAt = lastUpdatedAt;
            return this;
        }

    }
}
