/*
 * Builds an Appointment for one schedule item from local storage. The item supplies the name,
 * place, times and flags, and the current user's invitee row supplies their own response. Two
 * queries over invitees joined to attendees supply the organizers, used as requesters, and the
 * other invitees. Each invitee row becomes an AppointmentAttendee whose name, detail link and
 * state depend on whether its attendee record exists and is visible on the attendee list. The join
 * string and projection map are shared by both queries, and their aliases are the column names the
 * cursor reader looks up.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.client.util.db.database.SQLiteQueryBuilderHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class AppointmentDataModel {

    /**
     * Expands to "schedule_item_invitees LEFT OUTER JOIN attendees on schedule_item_invitees.ident
     * = attendees.ident". The outer join keeps invitees that have no attendee record and leaves
     * their attendee columns null.
     */
    public static final String SCHEDULE_INVITEES_ATTENDEE_TABLE =
            String.format("%1$s LEFT OUTER JOIN %2$s on %1$s.%3$s = %2$s.%4$s", "schedule_item_invitees", "attendees",
                          "ident", "ident");

    /**
     * Both tables have an oid column, so the aliases split it into schedule_item_invitee_oid and
     * attendee_oid. Renaming an alias here means changing the matching getColumnIndex call below.
     * The map is static and is filled once when the class loads.
     */
    public static final HashMap<String, String> appointmentAttendeeProjectionMap = new HashMap<>();

    static {
        appointmentAttendeeProjectionMap.put("oid",
                                             "schedule_item_invitees.oid as schedule_item_invitee_oid");
        appointmentAttendeeProjectionMap.put("schedule_item_oid",
                                             "schedule_item_invitees.schedule_item_oid as schedule_item_oid");
        appointmentAttendeeProjectionMap.put("state",
                                             "schedule_item_invitees.state as state");
        appointmentAttendeeProjectionMap.put("ident",
                                             "schedule_item_invitees.ident as ident");
        appointmentAttendeeProjectionMap.put("is_organizer",
                                             "schedule_item_invitees.is_organizer as is_organizer");
        appointmentAttendeeProjectionMap.put("attendees.oid",
                                             "attendees.oid as attendee_oid");
        appointmentAttendeeProjectionMap.put("avatar_url",
                                             "attendees.avatar_url as avatar_url");
        appointmentAttendeeProjectionMap.put("first_name",
                                             "attendees.first_name as first_name");
        appointmentAttendeeProjectionMap.put("last_name",
                                             "attendees.last_name as last_name");
        appointmentAttendeeProjectionMap.put("suffix",
                                             "attendees.suffix as suffix");
        appointmentAttendeeProjectionMap.put("organization_name",
                                             "attendees.organization_name as organization_name");
        appointmentAttendeeProjectionMap.put("job_title",
                                             "attendees.job_title as job_title");
        appointmentAttendeeProjectionMap.put("visible_on_attendee_list",
                                             "attendees.visible_on_attendee_list as visible_on_attendee_list");
    }

    /**
     * Builds the appointment for the schedule item with the given oid, including its requesters and attendees.
     *
     * @param oid the schedule item oid
     * @return the appointment, or null if no schedule item exists for a non-empty oid
     */
    public Appointment createAppointment(String oid) {
        Appointment.Builder builder = new Appointment.Builder(oid);
        // A null or empty oid skips every lookup and still builds an Appointment that holds only
        // that oid.
        if (!TextUtils.isEmpty(oid)) {
            ScheduleItem item = SyncObject.findFirstByOid(ScheduleItem.class, oid);
            if (item == null) {
                return null;
            }
            // Finds the signed-in user's own invitee row for this item by ident, so their response
            // state can be shown.
            ScheduleItemInvitee currentUserInvitee = ScheduleItemInvitee.findFirstByIdentAndScheduleItem(User.getInstance().getIdent(),
                                                                                                         item.getOid());
            builder.name(item.getName());
            builder.location(item.getLocation());
            builder.description(item.getNote());
            builder.appointmentType(item.getAppointmentType());
            builder.appointmentStartDateTime(item.getStartDatetime());
            builder.appointmentEndDateTime(item.getEndDatetime());
            builder.editable(item.isEditable());
            builder.mandatory(item.isMandatory());
            // When the current user is not among the invitees, no state is set on the appointment.
            if (currentUserInvitee != null) {
                builder.appointmentState(currentUserInvitee.getState());
            }
            // These are two separate queries, organizers first, and each returns rows already
            // sorted by name.
            List<AppointmentAttendee> appointmentOrganizers = getAppointmentAttendeesForScheduleItem(item, true);
            builder.appointmentRequesters(appointmentOrganizers);
            List<AppointmentAttendee> appointmentAttendees = getAppointmentAttendeesForScheduleItem(item, false);
            builder.appointmentAttendees(appointmentAttendees);
        }

        return builder.build();
    }

    /**
     * @param fetchOrganizers List either the organizers or attendees of the schedule item.
     */
    private List<AppointmentAttendee> getAppointmentAttendeesForScheduleItem(ScheduleItem scheduleItem, boolean fetchOrganizers) {
        List<AppointmentAttendee> appointmentAttendees = new ArrayList<>();
        SQLiteDatabaseHolder db = StorageManager.getInstance().getWritableDatabase();
        // With no database the result is an immutable empty list, so callers must not add to it.
        if (db == null) {
            return Collections.emptyList();
        }
        SQLiteQueryBuilderHolder builder = db.getSQLiteQueryBuilder();
        builder.setTables(SCHEDULE_INVITEES_ATTENDEE_TABLE);
        builder.setProjectionMap(appointmentAttendeeProjectionMap);

        Cursor cursor = null;
        // Any appointment type other than "external", including null, counts as native.
        boolean isNative = "external".equals(scheduleItem.getAppointmentType()) ? false : true;
        try {
            // The selection becomes "schedule_item_oid= ? AND is_organizer = 1" (or 0), with the
            // item oid bound to the placeholder. Sorting by last name, then first name, then
            // suffix ignores case. COALESCE turns nulls into empty strings, so invitees with no
            // attendee record sort ahead of named ones.
            cursor = builder.query(null, "schedule_item_oid" + "= ? AND " +
                                         (fetchOrganizers ? "is_organizer = 1"
                                                          : "is_organizer = 0"),
                                   new String[]{scheduleItem.getOid()}, null, null,
                                   "COALESCE(last_name,'') COLLATE NOCASE ASC, " +
                                   "COALESCE(first_name,'') COLLATE NOCASE ASC, " +
                                   "COALESCE(suffix,'') COLLATE NOCASE ASC");

            if (cursor != null && cursor.getCount() > 0) {
                // moveToFirst places the cursor on the first row, so the do-while reads every row
                // exactly once. A null or empty cursor leaves the list empty.
                cursor.moveToFirst();
                do {
                    // isNative and fetchOrganizers together decide whether this row's state column
                    // is read.
                    AppointmentAttendee attendee = buildAppointmentAttendeeFromCursor(cursor, isNative, fetchOrganizers);
                    appointmentAttendees.add(attendee);
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when building an attendee throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return appointmentAttendees;
    }

    private String buildAttendeeDetailUrl(String attendeeOid) {
        CompassUriBuilder builder = new CompassUriBuilder();
        builder.encodedPath("nx:/" + "/detail");
        builder.appendQueryParameter("tableName", "attendees");
        builder.appendQueryParameter("oid", attendeeOid);
        return builder.toString();
    }

    /**
     * Build an AppointmentAttendee from the given cursor using data from the attendees and schedule item invitees tables.
     *
     * @return the appointment attendee
     */
    private AppointmentAttendee buildAppointmentAttendeeFromCursor(Cursor cursor, boolean isNative, boolean isOrganizer) {
        AppointmentAttendee.Builder attendeeBuilder = new AppointmentAttendee.Builder();
        // attendee_oid is null when the left join found no attendee, and that separates the hidden
        // branch from the unavailable one below.
        String attendeeOid = cursor.getString(cursor.getColumnIndex("attendee_oid"));
        String ident = cursor.getString(cursor.getColumnIndex("ident"));
        // Only a positive flag exposes the name, title, company, avatar and link. Otherwise the
        // row carries only a placeholder name.
        boolean isVisibleOnAttendeeList = cursor.getInt(cursor.getColumnIndex("visible_on_attendee_list")) > 0;

        if (isVisibleOnAttendeeList) {
            String firstName = cursor.getString(cursor.getColumnIndex("first_name"));
            String lastName = cursor.getString(cursor.getColumnIndex("last_name"));
            String suffix = cursor.getString(cursor.getColumnIndex("suffix"));
            String name = new FullName(firstName, lastName, null, suffix).toString();
            // The initials come from a second FullName built over the same first and last names.
            String initials = new FullName(firstName, lastName, null, 202).toString();
            attendeeBuilder.initials(initials)
                    .title(cursor.getString(cursor.getColumnIndex("job_title")))
                    .company(cursor.getString(cursor.getColumnIndex("organization_name")))
                    .avatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")))
                    .detailUrl(buildAttendeeDetailUrl(attendeeOid))
                    .name(name);
            /*
             * If an external appointment or the attendee is not an organizer, then fetch the state from the
             * cursor. If the attendee state information is unavailable, then the appointment state will be null and
             * the state text will be hidden.
             */
            if (!isOrganizer || !isNative) {
                String appointmentStateAsString = cursor.getString(cursor.getColumnIndex("state"));
                if (!TextUtils.isEmpty(appointmentStateAsString)) {
                    ScheduleItemInvitee.State appointmentState = ScheduleItemInvitee.State.from(appointmentStateAsString);
                    attendeeBuilder.appointmentState(appointmentState);
                }
            }
            // Compares against the current user's ident to mark the user's own row.
            boolean isSelf = User.getInstance().getIdent().equals(ident);
            attendeeBuilder.isSelf(isSelf);
        } else if (!TextUtils.isEmpty(attendeeOid)) { // Not available if not attendee list visible, but they have an oid.
            attendeeBuilder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_hidden));
        } else { // No matching attendee record.
            attendeeBuilder.name(ApplicationDelegate.getContext().getString(R.string.attendee_name_unavailable));
        }
        return attendeeBuilder.build();
    }
}
