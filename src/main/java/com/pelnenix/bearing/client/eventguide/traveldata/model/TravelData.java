/*
 * Base for travel entries that wrap one JSON object and read fields by key, as text or as a
 * Calendar parsed from an offset timestamp. Subclasses call the add helpers to append view rows,
 * and these drop missing or unreadable fields.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.traveldata.viewmodel.TravelDataViewItem;
import com.pelnenix.util.CCLogger;

import java.util.Calendar;
import java.util.List;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONObject;

/**
 * Base model for travel data backed by a JSONObject.
 */
public abstract class TravelData implements ITravelData{
    /**
     * Stays null until setContent is called; every reader treats null as having no value.
     */
    private JSONObject content;

    public void setContent(JSONObject content) {
        this.content = content;
    }

    public String getStringFromKey( String key ){
        if( content == null || content.isNull(key) ){
            return null;
        }else{
            return content.optString(key);
        }
    }

    public Calendar getCalendarFromKey( String key ){
        Calendar calendar = null;
        if( content != null && !content.isNull(key)) {
            // The pattern expects a timestamp with seconds and a numeric offset such as +02:00.
            // withOffsetParsed keeps that offset on the result instead of converting it to the
            // default zone.
            DateTimeFormatter df = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");
            try {
                calendar = df.withOffsetParsed().parseDateTime(content.optString(key)).toCalendar(null);
            } catch (IllegalArgumentException e) {
                CCLogger.error(TravelData.class, "getCalendarFromKey", "Error parsing date: " + content.optString(key) + "\n Error: " + e.getMessage());
            }
        }
        return calendar;
    }

    protected void addTravelDataViewItemTypeString(List list, String key, int title ){
        String content = getStringFromKey(key);
        // TextUtils.isEmpty is true for both null and "", so a missing key and an empty string
        // each produce no row.
        if (!TextUtils.isEmpty(content)) {
            // Item type 2 = string
            TravelDataViewItem item = new TravelDataViewItem.Builder()
                    .itemType(2)
                    .titleStringRes(title)
                    .content(content)
                    .build();
            list.add(item);
        }
    }

    protected void addTravelDataViewItemTypeCalendar(List list, String key, int title, int type ){
        Calendar calendar = getCalendarFromKey(key);
        if ( calendar != null ) {
            TravelDataViewItem item = new TravelDataViewItem.Builder()
                    .itemType(type)
                    .titleStringRes(title)
                    .calendar(calendar)
                    .build();
            list.add(item);
        }
    }
}
