/*
 * Wraps an event's end timestamp, local end date and time, and time zone read from storage, and
 * answers whether the game has ended and how to show its end. parse maps the server's game info
 * JSON to a row, and load reads the four end fields back for one event, returning null if none
 * exists. hasEnded works from the UTC ends_at string, while getFormattedEndDate works from
 * end_date and end_time interpreted in time_zone.
 */
package com.pelnenix.bearing.game.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.pelnenix.bearing.game.content.GameContentProvider;
import com.pelnenix.bearing.game.content.ValueStore;
import com.pelnenix.util.date.DateFormatterConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GameInfo {
    private ValueStore values = new ValueStore();

    public GameInfo(ContentValues values) {
        this.values.setValues(values);
    }

    public String getEndsAt() {
        return values.getAsString("ends_at");
    }

    public String getEndDate() {
        return values.getAsString("end_date");
    }

    public String getEndTime() {
        return values.getAsString("end_time");
    }

    public String getTimeZone() {
        return values.getAsString("time_zone");
    }

    public boolean hasEnded() {
        // The pattern matches the 'Z' as a literal, so the value is read as UTC only because the
        // formatter's zone is set to UTC on the next line.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		dateFormat.setTimeZone(DateFormatterConstants.UTC_TZ);

        boolean ended;
		try {
			final Date date = dateFormat.parse(this.getEndsAt());
			
			// convert to UTC calendar
			Calendar endCal = Calendar.getInstance(DateFormatterConstants.UTC_TZ);
			endCal.setTime(date);
			
			Calendar nowCal = Calendar.getInstance();
			// after compares instants, so the device-zone calendar and the UTC calendar compare
			// correctly.
			ended = nowCal.after(endCal);
		} catch (ParseException e) {
			// An unparseable ends_at counts as not ended.
			ended = false;
		}
        return ended;
    }

    public String getFormattedEndDate() {
        // TimeZone.getTimeZone falls back to GMT for an id it does not recognize.
        TimeZone tz = TimeZone.getTimeZone(this.getTimeZone());

        DateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fromFormat.setTimeZone(tz);

        DateFormat toFormat = new SimpleDateFormat("EEE, MMM d, h:mm a");
        toFormat.setTimeZone(tz);

        // The joined string must match the fromFormat pattern; if parsing fails, the empty catch
        // leaves this raw joined string as the result instead of the formatted one.
        String dateTime = this.getEndDate() + ' ' + this.getEndTime();
        try {
            Date date= fromFormat.parse(dateTime);
            dateTime = toFormat.format(date);
        }
        catch(ParseException pe) {
        }

        return dateTime;
    }

    public static ContentValues parse(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();

        values.put("event_oid", json.getString("event_oid"));
        // The boolean is stored as 1 or 0.
        values.put("enabled", json.getBoolean("enabled") ? 1 : 0);
        values.put("ends_at", json.getString("ends_at"));
        values.put("end_date", json.getString("end_date"));
        values.put("end_time", json.getString("end_time"));
        values.put("time_zone", json.getString("time_zone"));

        return values;
    }

    public static GameInfo load(ContentResolver contentResolver, String eventOid) {

        // Only the four end fields are selected, so a loaded GameInfo has no event_oid or enabled
        // value.
        final String[] selection = new String[]{
                "ends_at",
                "end_date",
                "end_time",
                "time_zone"
        };

        final String where = "event_oid = ?";
        final String[] whereArgs = new String[]{eventOid};

        GameInfo result = null;


        Cursor cursor = contentResolver.query(
                GameContentProvider.getUri("game_info"),
                selection,
                where, whereArgs, null
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {

                ContentValues values = new ContentValues(4);

                DatabaseUtils.cursorStringToContentValues(cursor, "ends_at", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "end_date", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "end_time", values);
                DatabaseUtils.cursorStringToContentValues(cursor, "time_zone", values);

                result = new GameInfo(values);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

}
