/*
 * Rewrites the date columns of each incoming session row before the row is handed to the parent's
 * saveObject. The constructor finds those columns once, from the Date-typed properties of a
 * Session, and records which of them are UTC bookkeeping columns. saveObject passes each String
 * value of those columns through toDatabaseTime. That method tries the wall-time formats before
 * the offset formats, and returns null whenever the value should be kept as received.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Deserializer for the "activities" payload ({"activity": {...}} items). The hub sends times as
 * "yyyy-MM-dd'T'HH:mm:ss'Z'" where, for a session's own times, the digits are the event's wall
 * time; they are stored as "yyyy-MM-dd HH:mm:ss.SSS" with the same digits, as the rest of the app
 * reads them. A time with a real offset ("+02:00") is converted to the event's time zone (UTC for
 * the bookkeeping columns).
 */
public class SessionDeserializer extends StreamingJsonDeserializer {

    private static final String DB_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /** Formats whose trailing Z is the wall time's marker, not a conversion. */
    private static final String[] WALL_TIME_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss"
    };

    /** Formats with an offset. */
    private static final String[] OFFSET_FORMATS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ssZ"
    };

    /**
     * Names of the Session properties declared as Date; this set is fixed once construction ends.
     */
    private final Set<String> dateColumns;
    private final Set<String> utcDateColumns;

    public SessionDeserializer() {
        super("activities");
        Session prototype = new Session();
        // A throwaway Session supplies the property list, so date columns added to Session are
        // picked up here without further changes.
        LinkedHashMap<String, Class<?>> types = prototype.propertyNamesAndTypes();
        java.util.HashSet<String> dates = new java.util.HashSet<String>();
        for (Map.Entry<String, Class<?>> entry : types.entrySet()) {
            if (Date.class.equals(entry.getValue())) {
                dates.add(entry.getKey());
            }
        }
        dateColumns = dates;
        utcDateColumns = prototype.propertyNamesForUTCDateColumns();
    }

    @Override
    public long saveObject(ContentValues object) {
        // Values that are not String, including nulls, fail the instanceof test and are left
        // untouched.
        for (String column : dateColumns) {
            Object value = object.get(column);
            if (value instanceof String) {
                String converted = toDatabaseTime((String) value, utcDateColumns.contains(column));
                if (converted != null) {
                    object.put(column, converted);
                }
            }
        }
        return super.saveObject(object);
    }

    /**
     * @return the time as stored in the database, or null to keep the value as it is
     */
    String toDatabaseTime(String value, boolean utcColumn) {
        String text = value.trim();
        // Text without a 'T' is already in stored form, such as "... 10:30:00.000", so null is
        // returned and the value is kept.
        if (text.indexOf('T') < 0) {
            // already "yyyy-MM-dd HH:mm:ss.SSS" (or a plain date)
            return null;
        }
        // Parsing and formatting both in UTC keeps the digits, so "...T10:30:00Z" becomes "...
        // 10:30:00.000". These formats are tried first, so a trailing Z never reaches the XXX
        // patterns, which would also accept it.
        for (String pattern : WALL_TIME_FORMATS) {
            Date date = parse(pattern, text, TimeZone.getTimeZone("UTC"));
            if (date != null) {
                return format(date, TimeZone.getTimeZone("UTC"));
            }
        }
        // Only text with an offset is moved to another zone: bookkeeping columns go to UTC and the
        // rest to the selected event's zone. For example, "...T10:30:00+02:00" in a UTC column is
        // stored as "... 08:30:00.000".
        TimeZone target = utcColumn ? TimeZone.getTimeZone("UTC") : Event.getSelectedEventTimeZone();
        if (target == null) {
            target = TimeZone.getTimeZone("UTC");
        }
        for (String pattern : OFFSET_FORMATS) {
            Date date = parse(pattern, text, TimeZone.getTimeZone("UTC"));
            if (date != null) {
                return format(date, target);
            }
        }
        // Text that matches no pattern is kept exactly as received.
        return null;
    }

    private static Date parse(String pattern, String text, TimeZone timeZone) {
        // A new formatter is made on every call, because a SimpleDateFormat instance holds parse
        // state.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(timeZone);
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over into the next year.
        format.setLenient(false);
        try {
            java.text.ParsePosition position = new java.text.ParsePosition(0);
            Date date = format.parse(text, position);
            // The position form returns null on failure instead of throwing. The index check also
            // rejects text with anything left after the match, so "...:00Z" does not match the
            // pattern without 'Z', and "...:00.123Z" does not match the pattern without
            // milliseconds.
            return position.getIndex() == text.length() ? date : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String format(Date date, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(DB_FORMAT, Locale.US);
        format.setTimeZone(timeZone);
        return format.format(date);
    }
}
