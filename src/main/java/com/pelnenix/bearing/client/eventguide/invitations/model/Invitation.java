/*
 * Reads pending appointment invitations for the current user from the local database.
 * INVITATIONS_TABLE and invitationsProjectionMap describe a join that gives one row per
 * appointment and requester. appointmentsFromCursor walks such a cursor, which must be ordered so
 * that rows of the same appointment are adjacent. It folds each run of rows into one Appointment
 * whose requester names are joined with commas. getBadgeCount runs a separate raw query to count
 * pending invitations addressed to the user.
 */
package com.pelnenix.bearing.client.eventguide.invitations.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncDateHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class Invitation {

    /**
     * Alias under which the projection exposes the schedule item oid; appointmentsFromCursor
     * groups rows by this column.
     */
    public static String COL_APPOINTMENT_OID = "oid";

    //For invitations lists
    public final static String INVITATIONS_TABLE =
            String.format
    (
        "%2$s LEFT OUTER JOIN %1$s as %10$s on %10$s.%4$s = %2$s.%5$s AND %10$s.%11$s " +
                                      "LEFT OUTER JOIN %1$s as %8$s on %8$s.%4$s = %2$s.%5$s AND %8$s.%9$s " +
                                      "LEFT OUTER JOIN %3$s as %12$s on %12$s.%7$s = %8$s.%6$s"
        , "schedule_item_invitees"                                           //%1$s
        ,"schedule_items"                                                    //%2$s
        ,"attendees"                                                         //%3$s
        ,"schedule_item_oid"                                                 //%4$s
        ,"oid"                                                               //%5$s
        ,"ident"                                                             //%6$s
        ,"ident"                                                             //%7$s
        ,"requester"                                                         //%8$s
        ,"is_organizer = 1"                                                  //%9$s
        ,"invitee"                                                           //%10$s
        ,"is_organizer = 0"                                                  //%11$s
        ,"requester_info"                                                    //%12$s
        ,"COALESCE(last_name,'') COLLATE NOCASE ASC" + "," + "COALESCE(first_name,'') COLLATE NOCASE ASC" + "," + "COALESCE(suffix,'') COLLATE NOCASE ASC" //%13$s == fields to sort on
    );

    /**
     * Maps each output column to a qualified expression over INVITATIONS_TABLE. There
     * schedule_items is joined to its non-organizer invitee row (alias invitee), its organizer row
     * (alias requester), and that organizer's attendee record matched by ident (alias
     * requester_info). Because the joins are LEFT OUTER, an item with no organizer still yields a
     * row, with null requester columns.
     */
    public static final HashMap<String, String> invitationsProjectionMap = new HashMap<String, String>();

    static {
        invitationsProjectionMap.put(COL_APPOINTMENT_OID, "schedule_items.oid as " + COL_APPOINTMENT_OID);
        invitationsProjectionMap.put("start_datetime", "schedule_items.start_datetime as start_datetime");
        invitationsProjectionMap.put("end_datetime", "schedule_items.end_datetime as end_datetime");
        invitationsProjectionMap.put("entity_record_oid", "schedule_items.entity_record_oid as entity_record_oid");
        invitationsProjectionMap.put("name", "schedule_items.name as name");
        invitationsProjectionMap.put("location", "schedule_items.location as location");
        invitationsProjectionMap.put("requester_first_name", "requester_info.first_name as requester_first_name");
        invitationsProjectionMap.put("requester_last_name", "requester_info.last_name as requester_last_name");
        invitationsProjectionMap.put("requester_suffix", "requester_info.suffix as requester_suffix");
        invitationsProjectionMap.put("requester_visible_on_attendee_list", "requester_info.visible_on_attendee_list as requester_visible_on_attendee_list");
        invitationsProjectionMap.put("invitee_ident", "invitee.ident as invitee_ident");
        invitationsProjectionMap.put("invitee_state", "invitee.state as invitee_state");
        invitationsProjectionMap.put("invitation_created_at", "invitee.created_at as invitation_created_at");
        invitationsProjectionMap.put("available_actions", "schedule_items.available_actions as available_actions");
    }

    /**
     * Parsing is delegated to SyncDateHelper, so a date string and a zone give a Date in that
     * zone.
     */
    private static Date getDate(String dateString, TimeZone timeZone) {
        return SyncDateHelper.getDate(dateString, timeZone);
    }

    /**
     * Selects the oid and invite creation time of schedule items where the user's own
     * non-organizer invitee row has the given state. The two placeholders take the ident first and
     * the state second, in that order.
     */
    private static String getQuery() {
        StringBuilder sb = new StringBuilder();

        sb.append("select sched.").append("oid").append(" as ").append("oid");
        sb.append(",");
        sb.append("inv.").append("created_at").append(" as ").append("sort_date");

        sb.append(" from ").append("schedule_item_invitees").append(" as inv");
        sb.append(" join ").append("schedule_items").append(" as sched").append(" on ").append("inv.").append("schedule_item_oid").append(" = ").append("sched.").append("oid");

        sb.append(" where ");
        sb.append("inv.").append("ident").append(" = ?");
        sb.append(" and ");
        sb.append("inv.").append("state").append(" = ?");
        sb.append(" and ");
        sb.append("inv.").append("is_organizer").append(" = 0");

        //Filter out external appointments unless accept/decline integration is enabled
        if(!ApplicationSettings.isFeatureEnabled("appt_integ_accept_decline")){
            sb.append(" and sched.appointment_type != '").append("external").append("'");
        }

        //Sort by created_at
        sb.append(" order by ").append("sort_date").append(" desc");

        return sb.toString();
    }

    /**
     * Counts rows rather than distinct appointments; the join on invitee rows is filtered to one
     * ident.
     */
    public static int getBadgeCount() {
        int count = 0;

        DatabaseQueryHelper databaseQueryHelper = StorageManager.getInstance().getDatabaseQueryHelper();

        // Binds the current user's ident and the PENDING state value, so the count is the number
        // of pending invitations.
        Cursor cursor = databaseQueryHelper.cursorForRawQuery(getQuery(), new String[] {User.getInstance().getIdent(),
                ScheduleItemInvitee.State.PENDING.value() });

        // A null cursor yields 0. The close sits in finally so the cursor is released even if
        // getCount throws.
        if (cursor != null) {
            try {
                count = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns one Appointment per run of equal oids, in cursor order.
     */
    public static List<Appointment> appointmentsFromCursor(Cursor aCursor) {
        List<Appointment> result = null;

        // A null or empty cursor gives the immutable empty list rather than null, so callers must
        // not add to the result.
        if (aCursor != null && aCursor.getCount() > 0) {
            result = new ArrayList<Appointment>();

            String currentAppointmentOid = null;
            String nextAppointmentOid;
            ContentValues currentItemContentValues = new ContentValues();
            // Collects names for the appointment being built. bindInvitation clears the list after
            // joining, so the same list serves the next group.
            List<String> requesters = new ArrayList<String>();
            // Reused for every row and cleared before each copy, so one row's name parts cannot
            // leak into the next.
            ContentValues requestersContentValues = new ContentValues();

            int columnIndexOid = aCursor.getColumnIndex(COL_APPOINTMENT_OID);
            int columnVisibleOnAttendeeListIndex = aCursor.getColumnIndex("requester_visible_on_attendee_list");
            boolean requesterVisibleOnAttendeeList;
            // The loop has no condition and ends only through the isLast break, which is why an
            // empty cursor is handled before it. Each row either starts a new appointment or adds
            // another requester to the current one.
            for (aCursor.moveToFirst(); true; aCursor.moveToNext()) {
                nextAppointmentOid = aCursor.getString(columnIndexOid);
                // Only requesters marked visible contribute a name. For example, rows A with a
                // visible name, A with a hidden one, and B with a visible one give appointment A
                // with one name and B with one name.
                requesterVisibleOnAttendeeList = aCursor.getInt(columnVisibleOnAttendeeListIndex) == 1;
                if (!nextAppointmentOid.equals(currentAppointmentOid)) {
                    // On the first row currentAppointmentOid is null, so nothing is emitted yet.
                    if (currentAppointmentOid != null) {
                        //new appointment oid != current appointment oid, bind the current appointment
                        result.add(bindInvitation(currentItemContentValues, requesters));
                    }

                    //new appointment oid read, new content values needed, current appointment is complete
                    currentAppointmentOid = nextAppointmentOid;
                    // A fresh object per appointment, so nothing from the previous appointment
                    // remains. Shared fields are copied only from the first row of each group.
                    currentItemContentValues = new ContentValues();

                    // copy shared fields for this appointment
                    DatabaseHelper.copySparseContents(
                            aCursor,
                            currentItemContentValues,
                            COL_APPOINTMENT_OID,
                            "name",
                            "start_datetime",
                            "end_datetime",
                            "location",
                            "invitee_state"
                    );
                }

                requestersContentValues.clear(); // get ready to reuse
                if (requesterVisibleOnAttendeeList) {
                    DatabaseHelper.copySparseContents(
                            aCursor,
                            requestersContentValues,
                            "requester_first_name",
                            "requester_last_name",
                            "requester_suffix"
                    );

                    requesters.add(nameFromContentValues(requestersContentValues));
                }
                // The last row closes the final group, which the oid-change test above cannot do
                // because no later row follows.
                if (aCursor.isLast()) {
                    //end of cursor add the last appointment
                    result.add(bindInvitation(currentItemContentValues, requesters));
                    break;
                }
            }
        } else {
            result = Collections.emptyList();
        }

        return result;
    }

    // Builds an Appointment from the flattened invitation values and consumes the requester names
    static Appointment bindInvitation(ContentValues contentValues, List<String> requesters) {
        final String name = contentValues.getAsString("name");
        final String startDateString = contentValues.getAsString("start_datetime");
        final String endDateString = contentValues.getAsString("end_datetime");
        final String location = contentValues.getAsString("location");
        // Also empties the list, which appointmentsFromCursor relies on to start the next
        // appointment's names from scratch.
        final String requestorName = namesFromRequesters(requesters);

        // All requester names go into one AppointmentAttendee. Two visible requesters give a
        // single attendee whose name is both full names joined by a comma and a space.
        final AppointmentAttendee requestor = new AppointmentAttendee.Builder().name(requestorName).build();
        final List<AppointmentAttendee> requestors = new ArrayList<AppointmentAttendee>();
        requestors.add(requestor);
        final ScheduleItemInvitee.State invitationState = ScheduleItemInvitee.State.from(
                contentValues.getAsString("invitee_state"));
        // Start and end strings are parsed in the selected event's time zone.
        final TimeZone timeZone = Event.getSelectedEventTimeZone();
        return new Appointment.Builder(
                contentValues.getAsString(COL_APPOINTMENT_OID))
                .name(name)
                .location(location)
                .appointmentStartDateTime(getDate(startDateString, timeZone))
                .appointmentEndDateTime(getDate(endDateString, timeZone))
                .appointmentRequesters(requestors)
                .appointmentState(invitationState)
                .build();
    }

    private static String namesFromRequesters(List<String> requesters) {
        // An empty list gives an empty string.
        final String retval = TextUtils.join(", ", requesters);
        requesters.clear();
        return retval;
    }

    private static String nameFromContentValues(ContentValues contentValues) {
        //Requester Name
        String firstName = contentValues.getAsString("requester_first_name");
        String lastName = contentValues.getAsString("requester_last_name");
        String suffix = contentValues.getAsString("requester_suffix");
        // The middle name is passed as null because the projection has no requester middle-name
        // column.
        return new FullName(firstName, lastName, null, suffix).toString();
    }
}
