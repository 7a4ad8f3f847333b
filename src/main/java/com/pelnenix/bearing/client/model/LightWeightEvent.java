/*
 * Wraps a JSON summary of an event (oid, dates, time zone, name, description, locality, preview
 * flag, type, icon url) and reads fields from it on demand. Instances come from fromJSON, from
 * fromEvent, which copies fields off a full Event, or from a Parcel that carries the JSON as one
 * string. Getters use optString and optBoolean, so missing keys give empty strings or false
 * instead of exceptions. Dates are parsed on every call as yyyy-MM-dd in the default time zone,
 * and events are ordered by start date, then end date.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.util.analytics.TrackedParameterValue;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LightWeightEvent implements Parcelable {

    /**
     * The log tag is taken from Event's class, not this one.
     */
    public static final String TAG = Event.class.getSimpleName();


    public static final Parcelable.Creator<LightWeightEvent> CREATOR = new Parcelable.Creator<LightWeightEvent>() {
        public LightWeightEvent createFromParcel(Parcel in) {
            return new LightWeightEvent(in);
        }

        public LightWeightEvent[] newArray(int size) {
            return new LightWeightEvent[size];
        }
    };


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The whole state is the JSON text, written as one string that the Parcel constructor
        // reads back.
        parcel.writeString(!(eventJson instanceof JSONObject)?eventJson.toString():JSONObjectInstrumentation.toString(eventJson));
    }

    /**
     * Constructor taking an event through a Parcel
     */
    private LightWeightEvent (Parcel in) {
        this();
        String eventJsonAsString = in.readString();
        try {
            // An unparseable string leaves an empty object, so every getter returns its default.
            eventJson = JSONObjectInstrumentation.init(eventJsonAsString);
        } catch (JSONException e) {
            eventJson = new JSONObject();
        }
    }

    private LightWeightEvent() {
        super();
    }

    JSONObject eventJson;

    public static LightWeightEvent fromJSON(JSONObject eventJSON) {
        LightWeightEvent toReturn = null;
        // Both a Java null and JSONObject.NULL produce a null result.
        if (eventJSON != null && !JSONObject.NULL.equals(eventJSON)) {
            toReturn = new LightWeightEvent();
            toReturn.setLightWeightEventJson(eventJSON);
        }
        return toReturn;
    }

    public static LightWeightEvent fromEvent(Event event) {
        JSONObject jsonBuilder = new JSONObject();
        try {
            jsonBuilder.put("oid", event.getOid());
            // Dates are copied as raw strings so that getStartDate and getEndDate parse them
            // later.
            jsonBuilder.put("start_date", event.getAsString("start_date"));
            jsonBuilder.put("end_date", event.getAsString("end_date"));
            jsonBuilder.put("time_zone", event.getTimeZone());
            jsonBuilder.put("name", event.getName());
            jsonBuilder.put("description", event.getEventDescription());
            jsonBuilder.put("locality", event.getLocality());
            jsonBuilder.put("preview", event.isPreview());
            jsonBuilder.put("type", generateEventTypeFromEvent(event));
            jsonBuilder.put("icon_url", event.getEventThumbUrl());
        } catch (JSONException e) {
        }

        return LightWeightEvent.fromJSON(jsonBuilder);
    }

    private static String generateEventTypeFromEvent(Event event) {
        boolean isLocked = event.getIsPrivate();
        boolean isHidden = event.getIsHidden();

        // Hidden wins over locked, e.g. an event that is both private and hidden becomes "hidden".
        if (isHidden) {
            return "hidden";
        } else if (isLocked) {
            return "locked";
        } else {
            return "public";
        }
    }

    public void setLightWeightEventJson(JSONObject eventJson) {
        this.eventJson = eventJson;
    }

    public String getOid() {
        return eventJson.optString("oid");
    }

    public Calendar getStartDate() {
        return getCalendarFromString(eventJson.optString("start_date"));
    }

    public String getStartDateAsString() {
        return eventJson.optString("start_date");
    }

    public Calendar getEndDate() {
        return getCalendarFromString(eventJson.optString("end_date"));
    }

    public String getEndDateAsString() {
        return eventJson.optString("end_date");
    }

    public String getName() {
        return eventJson.optString("name");
    }

    public String getLocality() {
        return eventJson.optString("locality");
    }

    public String getType() {
        return eventJson.optString("type");
    }

    public boolean getIsPreview() {
        return eventJson.optBoolean("preview");
    }

    public String getIconUrl() {
        return eventJson.optString("icon_url");
    }

    public String getDirectoryInfoUrl() {
        // fromEvent never sets this key, so it is present only in JSON passed to fromJSON or read
        // from a Parcel.
        return eventJson.optString("directory_info_url");
    }

    public TrackedParameterValue getPrivacyLevelForMetric() {
        TrackedParameterValue privacyLevel;
        // getType returns an empty string for a missing key, so the switch falls to the default
        // and reports public.
        switch (getType()) {
            case "locked":
                privacyLevel = TrackedParameterValue.EVENT_PRIVACY_LEVEL_LOCKED;
                break;
            case "hidden":
                privacyLevel = TrackedParameterValue.EVENT_PRIVACY_LEVEL_HIDDEN;
                break;
            case "public":
            default:
                privacyLevel = TrackedParameterValue.EVENT_PRIVACY_LEVEL_PUBLIC;
        }

        return privacyLevel;
    }

    /**
     * Parses a String as a Calendar
     * @param dateString A string in yyyy-MM-dd format to be parsed as a Calendar.
     * @return Calendar represented by dateString, or the current time if it could not be parsed.
     */
    private Calendar getCalendarFromString(String dateString){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        // Both the formatter and the Calendar use the device default zone, so a parsed day maps to
        // local midnight.
        TimeZone tz = TimeZone.getDefault();
        TimeZone tdz = TimeZone.getDefault();
        formatter.setTimeZone(tdz);
        Calendar cal = Calendar.getInstance(tz);
        try {
            // parse(String) reads from the start of the text and ignores anything after the date.
            // Unparseable input, such as an empty string, leaves the Calendar at the current time.
            Date date = formatter.parse(dateString);
            cal.setTime(date);
        } catch (ParseException ignored){ }
        return cal;
    }

    /**
     * Compares another LightWeightEvent with this one, comparing them by start date and end date.
     * @param eventToCompare the LightWeightEvent to compare this one against.
     * @return -1 if this event starts before eventToCompare,<br/>
     *             or starts on the same day and ends before it.<br/><br/>
     *          0 Both events have the same start and end dates.<br/><br/>
     *          1 otherwise.
     */
    public int compareTimeOrderOfLightWeightEvent(LightWeightEvent eventToCompare){
        // Returns -1 when this event starts earlier, or starts at the same instant and ends
        // earlier. Example: equal starts, with this event ending a day before the other, gives -1.
        if (getStartDate().before(eventToCompare.getStartDate()) || (getStartDate().equals(eventToCompare.getStartDate()) && getEndDate().before(eventToCompare.getEndDate())))
            return -1;
        if (getStartDate().equals(eventToCompare.getStartDate()) && getEndDate().equals(eventToCompare.getEndDate()))
            return 0;
        // Reached when this event starts later, or starts at the same instant and ends later.
        return 1;
    }
}
