/*
 * Builds the intent that opens a schedule item editor, choosing between the external appointment
 * web view and the built-in custom item screen. newInstance makes that choice, the fluent setters
 * only store values, and build copies them into the intent. When the web view is chosen and the
 * network is down, build shows an alert instead and returns null, so callers must check the
 * result.
 */
package com.pelnenix.bearing.client.eventguide.myschedule;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.schedule.ExternalAppointmentWebViewActivity;
import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.Date;

/**
 * Creates an intent for starting the correct activity for editing a schedule item
 * (built-in schedule or external appointment)
 */

public class EditScheduleItemIntentBuilder {
    protected Bundle extras;
    protected String scheduleItemOid;
    protected Date startDate;
    private Class activityClass;
    private TrackedParameterContext editContext;
    private Event event;
    private Attendee attendee;
    private String title;

    /**
     * Starts with an empty extras bundle so build can always write into it unless extras()
     * replaces it.
     */
    private EditScheduleItemIntentBuilder(Class activityClass, Event event) {
        this.activityClass = activityClass;
        extras = new Bundle();
        this.event = event;
    }

    public static EditScheduleItemIntentBuilder newInstance(Event event) {
        return newInstance(event, null);
    }

    public static EditScheduleItemIntentBuilder newInstance(Event event, String scheduleItemAppointmentMode) {

        // An explicit mode wins; only when it is null does the event's own mode decide, so event
        // must then be non-null. For example, mode null with event mode "external" picks the web
        // view, while mode "internal" with that same event picks the custom screen.
        if ((scheduleItemAppointmentMode == null && "external".equals(event.getAppointmentMode())) || "external".equals(scheduleItemAppointmentMode))
            return new EditScheduleItemIntentBuilder(ExternalAppointmentWebViewActivity.class, event);
        else
            return new EditScheduleItemIntentBuilder(EditCustomScheduleItemActivity.class, event);
    }

    /**
     * Replaces the default bundle rather than merging, so build and createIntent later write oid,
     * start time, attendee and title into the caller's own bundle object.
     */
    public EditScheduleItemIntentBuilder extras(Bundle bundle) {
        this.extras = bundle;

        return this;
    }

    public EditScheduleItemIntentBuilder scheduleItem(String scheduleItemOid) {
        this.scheduleItemOid = scheduleItemOid;

        return this;
    }

    public EditScheduleItemIntentBuilder startDate(Date startDate) {
        this.startDate = startDate;

        return this;
    }

    /**
     * Event and edit context go onto the intent directly, attendee and title go into extras, and
     * putExtras then merges extras into the intent.
     */
    private Intent createIntent(Context context) {
        Intent intent = new Intent(context, activityClass);

        if (editContext != null)
            intent.putExtra("editContextKey", editContext);

        if (event != null)
            intent.putExtra("com.pelnenix.activeEvent", event);

        if (attendee != null)
            extras.putParcelable("prepopulate_invitee", attendee);

        if (title != null)
            extras.putString("title", title);

        intent.putExtras(extras);

        return intent;
    }

    public Intent build(Context context) {
        Intent intent = null;

        // Only the web view needs a connection; the built-in screen's intent is returned even when
        // offline.
        if (activityClass.equals(ExternalAppointmentWebViewActivity.class) && !NetworkAvailabilityCheck.isNetworkAvailable()) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);

            alertBuilder.setTitle(R.string.universal_device_offline_header);
            // An empty oid means a new item, so the create message is used; otherwise the edit
            // message is used.
            if(TextUtils.isEmpty(scheduleItemOid)) {
                alertBuilder.setMessage(R.string.appointment_external_offline_create_error);
            }
            else {
                alertBuilder.setMessage(R.string.appointment_external_offline_edit_error);
            }
            alertBuilder.setPositiveButton(R.string.universal_ok, null);

            alertBuilder.show();
        }
        else {
            if (!TextUtils.isEmpty(scheduleItemOid))
                extras.putString("oid", scheduleItemOid);

            if (startDate != null)
                extras.putLong("startDateTime", startDate.getTime());

            intent = createIntent(context);
        }

        // Null when the offline alert was shown instead.
        return intent;
    }

    public EditScheduleItemIntentBuilder prepopulateAttendee(Attendee attendee) {
        this.attendee = attendee;

        return this;
    }

    public EditScheduleItemIntentBuilder editContext(TrackedParameterContext parameterMap) {
        this.editContext = parameterMap;

        return this;
    }

    public EditScheduleItemIntentBuilder title(String title) {
        this.title = title;

        return this;
    }
}
