/*
 * Flat holder for one schedule list row, filled from the Cursor's current row by
 * buildScheduleListItemViewModel. Columns are looked up by name, and a missing column yields null,
 * false or 0 rather than an error, so queries that leave out some columns still build. After
 * reading, the registration status adjusts the scheduled and pending flags. getCapacityStatus
 * passes the row's fields and the caller's settings to Session on every call, without caching.
 */
package com.pelnenix.bearing.client.eventguide.schedule.viewmodel;

import android.database.Cursor;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.util.CCLogger;

public class ScheduleListItemViewModel {
    private static final String TAG = ScheduleListItemViewModel.class.getSimpleName();

    public String oid;
    public String name;
    public String location;
    public String track;
    public String trackColor;
    public String description;
    public String startDateTime;
    public String endDateTime;
    public String assetUrl;
    public String iconName;
    public String scheduleItemOid;
    public String registrationStatus;
    public String activityOid;
    public String myInvitationState;
    public boolean isEditable;
    public boolean isOrganizer;
    public int numOfInviteesSent;
    public int numOfNoneDeclinedSent;
    public boolean isProcessingUserAction = false;
    public boolean isReservationPending = false;
    public String sessionState;
    public String capacityType;
    public boolean isScheduled = false;
    public String sessionExternalSource;

    public static ScheduleListItemViewModel buildScheduleListItemViewModel(Cursor cursor){
        ScheduleListItemViewModel viewModel = new ScheduleListItemViewModel();
        viewModel.oid = getCursorStringValue(cursor, "oid");
        viewModel.name = getCursorStringValue(cursor, "name");
        viewModel.location = getCursorStringValue(cursor, "location_name");
        viewModel.track = getCursorStringValue(cursor, "track_name");
        viewModel.trackColor = getCursorStringValue(cursor, "track_color");
        viewModel.description = getCursorStringValue(cursor, "description");
        viewModel.startDateTime = getCursorStringValue(cursor, "start_datetime");
        viewModel.endDateTime = getCursorStringValue(cursor, "end_datetime");
        viewModel.assetUrl = getCursorStringValue(cursor, "asset_url");
        viewModel.iconName = getCursorStringValue(cursor, "icon_name");
        viewModel.scheduleItemOid = getCursorStringValue(cursor, "schedule_item_oid");
        viewModel.registrationStatus = getCursorStringValue(cursor, "registration_status");
        viewModel.activityOid = getCursorStringValue(cursor, "activity_oid");
        viewModel.myInvitationState = getCursorStringValue(cursor, "my_invitation_state");
        viewModel.isEditable = getCursorBooleanValue(cursor, "is_editable");
        viewModel.isOrganizer = getCursorBooleanValue(cursor, "my_invitation_is_organizer");
        viewModel.numOfInviteesSent = getCursorIntegerValue(cursor, "sent_invitees_count");
        viewModel.numOfNoneDeclinedSent = getCursorIntegerValue(cursor, "non_declined_sent_invitees_count");
        // Any row with a schedule item oid counts as scheduled, unless the registration check
        // below clears it.
        viewModel.isScheduled = !TextUtils.isEmpty(viewModel.scheduleItemOid);
        viewModel.sessionState = getCursorStringValue(cursor, "session_state");
        viewModel.capacityType = getCursorStringValue(cursor, "capacity_type");
        viewModel.sessionExternalSource = getCursorStringValue(cursor, "session_external_source");

        // Both pending statuses mark the row as processing and pending, which disables or hides
        // the toggle in the row view. Only pending_registration also clears isScheduled, so a row
        // awaiting unregistration with a schedule item oid stays scheduled.
        if (viewModel.registrationStatus != null && (viewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name()) || viewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_unregistration.name()))) {
            viewModel.isProcessingUserAction = true;
            viewModel.isReservationPending = true;

            if (viewModel.registrationStatus.equals(ScheduleItem.RegistrationStatus.pending_registration.name())) {
                viewModel.isScheduled = false;
            }

        }

        return viewModel;
    }

    public int getCapacityStatus(boolean isSessionCapacityIntegrationEnabled, User user) {
        return Session.getCapacityStatus(this.isScheduled, this.capacityType, this.sessionState, this.isReservationPending, isSessionCapacityIntegrationEnabled, this.sessionExternalSource, user);
    }

    /**
     * getColumnIndex returns -1 for an absent column, which maps to null here.
     */
    private static String getCursorStringValue(Cursor cursor, String column) {
        int i = cursor.getColumnIndex(column);
        return (i >= 0) ? cursor.getString(i) : null;
    }

    /**
     * A null or missing value reads as false; anything else goes to DatabaseQueryHelper for
     * conversion.
     */
    private static boolean getCursorBooleanValue(Cursor cursor, String column) {
        final String strVal = getCursorStringValue(cursor, column);
        return (strVal != null) && DatabaseQueryHelper.convertStringToBoolean(strVal);
    }

    /**
     * For example, "3" gives 3. An empty or missing value gives 0 silently, and a non-numeric
     * value like "x" gives 0 with a logged warning.
     */
    private static int getCursorIntegerValue(Cursor cursor, String column) {
        final String strValue = getCursorStringValue(cursor, column);
        int value = 0;

        if (!TextUtils.isEmpty(strValue)) {
            try {
                value = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                CCLogger.warn(TAG, "parseStringToInt", e.getMessage());
            }
        }

        return value;
    }
}
