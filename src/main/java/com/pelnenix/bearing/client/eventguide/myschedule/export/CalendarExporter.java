/*
 * Copies the user's visible schedule into the device calendar through the CalendarContract
 * provider. createCalendar has to run before exportEvents: it inserts or updates a single local
 * calendar for the selected event, keyed by the account name "com.pelnenix." plus the event oid,
 * and exportEvents looks up that calendar by the same key and stops if it is missing. exportEvents
 * builds one ContentValues per item from getFilteredScheduleItem, then inserts each item as a new
 * event or updates the event already matched by its oid in CUSTOM_APP_URI. The Context is held
 * weakly, so every provider call checks it first.
 */
package com.pelnenix.bearing.client.eventguide.myschedule.export;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.GroupRestriction;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.util.CCLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.jsoup.Jsoup;

/**
 * This class is used to export the My Schedule data as calendar events
 * in the native android calendar.
 */
public class CalendarExporter {

    private static final String TAG = CalendarExporter.class.getSimpleName();

    /**
     * The exporter does not keep the Context alive; if it is cleared, the public methods log an
     * error and return false.
     */
    private WeakReference<Context> contextRef = null;

    /** A list of the ScheduleItems that the current user can view for a given event */
    private List<ScheduleItem> filteredScheduleItem;

    /** The number of calendar events exported (added/updated) to the native calendar */
    private int calendarEventCount;


    public CalendarExporter(Context context) {
        contextRef = new WeakReference<Context>(context);
    }


    /**
     * Create (or update) an event specific calendar in the native calendar
     */
    public boolean createCalendar(String accountName, int bgColor) {

        // Becomes true only when the Context is present and an event is selected.
        boolean success = false;

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "createCalendar", "Unable to create calendar. Context is undefined.");
        } else {
            // Null when no event is selected; then nothing is written and false is returned.
            ContentValues calValues = getCalendarContentValues(accountName, bgColor);

            if(calValues != null) {
                Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
                // The account name and type passed here must match getCalendarContentValues and
                // getCalendarId, so each event gets one local calendar named "com.pelnenix."
                // plus its oid.
                calendarUri = calendarUri.buildUpon()
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + Event.getSelectedEventOid())
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .build();

                // check to see if the event calendar exists
                long calId = getCalendarId();
                // -1 means no calendar matched the account name and type; an existing calendar
                // only has its name, display name, color and time zone rewritten.
                if (calId != -1) {
                    // then update the calendar (name, color)
                    ContentValues updateValues = getUpdateCalendarContentValues(calValues);
                    // The row URI is built on the sync-adapter URI, so its query parameters carry
                    // over to the update.
                    Uri calUpdate = ContentUris.withAppendedId(calendarUri, calId);
                    context.getContentResolver().update(calUpdate, updateValues, null, null);
                } else {
                    // else create the calendar
                    context.getContentResolver().insert(calendarUri, calValues);
                }

                // Reports that a write was issued; the insert or update result is not checked.
                success = true;
            }
        }

        return success;
    }


    /**
     * Choose what schedule event items to export to the native calendar
     */
    public boolean exportEvents() {

        boolean success = false;

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "exportEvents", "Unable to export events. Context is undefined.");
        } else {

            long calId = getCalendarId();
            // The calendar must already exist, so createCalendar has to succeed first.
            if(calId == -1) {
                CCLogger.error(TAG, "exportEvents", "Unable to get export events. Calendar does not exist.");
            } else {

                // Also resets calendarEventCount to the number of values built.
                List<ContentValues> eventValuesList = getCalendarEventContentValues(calId);

                for (ContentValues event : eventValuesList) {

                    // check to see if we've already created it
                    String imEventId = event.getAsString(CalendarContract.Events.CUSTOM_APP_URI);
                    // The match is on CUSTOM_APP_URI across the whole events table, not only this
                    // calendar, so exporting again updates the item's event instead of adding a
                    // duplicate.
                    long eventId = getEventId(imEventId);
                    if (eventId == -1) {
                        context.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
                    } else {
                        // then update the event (title, location, startDate, endDate, description)
                        ContentValues updateValues = getUpdateEventContentValues(event);
                        Uri calUpdate = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
                        context.getContentResolver().update(calUpdate, updateValues, null, null);
                    }
                }

                success = true;
            }
        }

        return success;
    }


    /**
     * A key missing from the source values is copied as null, so an update clears the description,
     * location or times when the item no longer has them.
     */
    ContentValues getUpdateEventContentValues(ContentValues existingValues) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(CalendarContract.Events.DESCRIPTION, existingValues.getAsString(CalendarContract.Events.DESCRIPTION));
        updateValues.put(CalendarContract.Events.DTSTART, existingValues.getAsLong(CalendarContract.Events.DTSTART));
        updateValues.put(CalendarContract.Events.DTEND, existingValues.getAsLong(CalendarContract.Events.DTEND));
        updateValues.put(CalendarContract.Events.TITLE, existingValues.getAsString(CalendarContract.Events.TITLE));
        updateValues.put(CalendarContract.Events.EVENT_LOCATION, existingValues.getAsString(CalendarContract.Events.EVENT_LOCATION));
        return updateValues;
    }

    /**
     * The account name uses event.getOid(), while createCalendar and getCalendarId use
     * Event.getSelectedEventOid(); both must name the same event for the calendar to be found
     * again.
     */
    ContentValues getCalendarContentValues(String accountName, int bgColor) {
        ContentValues contentVals = null;

        Event event = Event.getSelectedEvent();
        if (event == null) {
            CCLogger.error(TAG, "getCalendarContentValues", "Unable to get calendar content values. No event is selected.");
        } else {
            contentVals = new ContentValues();
            contentVals.put(CalendarContract.Calendars.NAME, event.getShortName());
            contentVals.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, event.getName());
            contentVals.put(CalendarContract.Calendars.CALENDAR_COLOR, bgColor);
            // The calendar uses the device zone, while each event carries the event zone set in
            // getCalendarEventContentValues.
            contentVals.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().getID());
            contentVals.put(CalendarContract.Calendars.ACCOUNT_NAME, "com.pelnenix." + event.getOid());
            contentVals.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
            contentVals.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
            // OWNER_ACCOUNT takes the caller's account name, while ACCOUNT_NAME stays derived from
            // the event.
            contentVals.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
            contentVals.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        }
        return contentVals;
    }

    /**
     * Only four columns are copied, so the account, owner and access level never change after
     * creation; missing keys become null.
     */
    ContentValues getUpdateCalendarContentValues(ContentValues existingValues) {
        ContentValues updateValues = new ContentValues();
        updateValues.put(CalendarContract.Calendars.NAME, existingValues.getAsString(CalendarContract.Calendars.NAME));
        updateValues.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, existingValues.getAsString(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME));
        updateValues.put(CalendarContract.Calendars.CALENDAR_COLOR, existingValues.getAsInteger(CalendarContract.Calendars.CALENDAR_COLOR));
        updateValues.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, existingValues.getAsString(CalendarContract.Calendars.CALENDAR_TIME_ZONE));
        return updateValues;
    }


    /**
     * Returns the first matching calendar row id, or -1 when the Context is gone, the provider
     * returns a null cursor, or nothing matches.
     */
    private long getCalendarId() {

        long id = -1;

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getCalendarId", "Unable to get calendar id. Context is not defined.");
        } else {

            String[] projection = new String[]{
                    CalendarContract.Calendars._ID
            };
            String selection = CalendarContract.Calendars.ACCOUNT_NAME + " = ? AND "
                    + CalendarContract.Calendars.ACCOUNT_TYPE + " = ? ";
            String[] selectionArgs = new String[]{
                    "com.pelnenix." + Event.getSelectedEventOid(),
                    CalendarContract.ACCOUNT_TYPE_LOCAL
            };

            Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            // The cursor is closed whether or not a row was read.
            if (cursor != null) {
                cursor.close();
            }
        }

        return id;
    }

    /**
     * Returns -1 when nothing matches; if several events carry the same value, the first row
     * returned wins.
     */
    private long getEventId(String customAppValue) {

        long eventId = -1;

        Context context = contextRef.get();
        if (context == null) {
            CCLogger.error(TAG, "getEventId", "Unable to get event id. Context is not defined.");
        } else {

            String[] projection = new String[]{
                    CalendarContract.Events._ID
            };
            String selection = CalendarContract.Events.CUSTOM_APP_URI + " = ? ";
            String[] selectionArgs = new String[]{customAppValue};

            Cursor cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                eventId = cursor.getLong(0);
            }
            if (cursor != null) {
                cursor.close();
            }

        }
        return eventId;
    }


    @SuppressLint("InlinedApi")
    List<ContentValues> getCalendarEventContentValues(long calId) {
        List<ContentValues> eventValuesList = new ArrayList<ContentValues>();

        List<ScheduleItem> scheduleItemList = getFilteredScheduleItem();

        for(ScheduleItem sci : scheduleItemList) {
            ContentValues eventVals = new ContentValues();

            String description = null;
            String location = null;

            final String entityTableName = sci.getEntityTableName();
            // Items from "activities" take their description and location from the linked Session;
            // when no session is found, both stay null and their keys are left out.
            if ("activities".equals(entityTableName)) {
                Session session = Session.findFirstByOid(Session.class, sci.getEntityRecordOid());
                if (session != null) {
                    description = session.getSessionDescription();
                    location = session.getLocationName();
                }
            } else {
                description = sci.getNote();
                location = sci.getLocation();
            }

            // Empty or null values leave the key absent, and an update then writes null for it.
            if (!TextUtils.isEmpty(description)) {
                // The description may hold HTML, and Jsoup reduces it to plain text. For example,
                // "<p>Keynote &amp; Q&A</p>" becomes "Keynote & Q&A".
                eventVals.put(CalendarContract.Events.DESCRIPTION, Jsoup.parse(description).text());
            }
            if (!TextUtils.isEmpty(location)) {
                eventVals.put(CalendarContract.Events.EVENT_LOCATION, location);
            }

            // Times are stored as epoch milliseconds; a missing start or end leaves that key
            // absent.
            Date startDate = sci.getStartDatetime();
            if(startDate != null) {
                eventVals.put(CalendarContract.Events.DTSTART, startDate.getTime());
            }
            Date endDate = sci.getEndDatetime();
            if(endDate != null) {
                eventVals.put(CalendarContract.Events.DTEND, endDate.getTime());
            }
            // The title is always put, even when the name is null.
            eventVals.put(CalendarContract.Events.TITLE, sci.getName());
            eventVals.put(CalendarContract.Events.CALENDAR_ID, calId);
            // When the event has no zone, EVENT_TIMEZONE uses the device zone.
            TimeZone tz = Event.getSelectedEventTimeZone();
            if(tz != null) {
                eventVals.put(CalendarContract.Events.EVENT_TIMEZONE, tz.getID());
            } else {
                eventVals.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            }
            // The remaining fields are fixed for every exported event: public, busy, not all-day,
            // guests may invite others but not edit.
            eventVals.put(CalendarContract.Events.ACCESS_LEVEL, CalendarContract.Events.ACCESS_PUBLIC);
            // the attendee status for the owner of the event.
            eventVals.put(CalendarContract.Events.SELF_ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED);
            eventVals.put(CalendarContract.Events.ALL_DAY, 0);
            eventVals.put(CalendarContract.Events.GUESTS_CAN_INVITE_OTHERS, 1);
            eventVals.put(CalendarContract.Events.GUESTS_CAN_MODIFY, 0);
            eventVals.put(CalendarContract.Events.AVAILABILITY, CalendarContract.Events.AVAILABILITY_BUSY);
            // exportEvents reads this oid back to find the event on the next export.
            eventVals.put(CalendarContract.Events.CUSTOM_APP_URI, sci.getOid());

            eventValuesList.add(eventVals);
        }

        // Counts the values built, not successful writes; it stays 0 until an export has run.
        calendarEventCount = eventValuesList.size();

        return eventValuesList;
    }

    public int getCalendarEventCount() {
        return calendarEventCount;
    }

    /**
     * The first result is cached for the exporter's lifetime, an empty list included, so schedule
     * changes made later are not seen by this instance.
     */
    public List<ScheduleItem> getFilteredScheduleItem() {

        if(filteredScheduleItem != null) {
            return filteredScheduleItem;
        } else {
            // Get the active ScheduledItem for the model
            final List<ScheduleItem> scheduleItems = ScheduleItem.findAllNonDeclinedScheduleItems();

            // Filter out anything that not allowed for the current user
            final List<ScheduleItem> filteredData = new ArrayList<ScheduleItem>();
            for (ScheduleItem item : scheduleItems) {
                // Keeps only items whose entity the current user may view according to
                // GroupRestriction.
                if (GroupRestriction.isUserAllowedToViewEntity(item.getEntityTableName(), item.getEntityRecordOid())) {
                    filteredData.add(item);
                }
            }

            filteredScheduleItem = filteredData;
            return filteredScheduleItem;
        }
    }
}
