/*
 * Defines the my-schedule tab and decides whether it shows an add button, based on the signed-in
 * user, the event's appointment mode and a feature flag.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.text.TextUtils;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

public class MyScheduleTab extends ScheduleTab {

    Event event;

    public MyScheduleTab(Event event) {
        super(R.id.my_schedule_tab, com.pelnenix.bearing.R.string.schedule_my_schedule_tab_title, true, "nx://mySchedule");
        this.event = event;
    }

    @Override
    public boolean isAddButtonSupported() {
        String accessToken = User.getInstance().getAccessToken();
        boolean isExternalAppointment =  ("external".equals(event.getAppointmentMode()));
        boolean hasOtherAppointmentOption = (ApplicationSettings.isFeatureEnabled("ext_appts_option") &&
                "other".equals(event.getAppointmentMode()));
        String appSource = User.getInstance().getInvitationSource();

        // For example, a signed-in user from a non-CORE source gets false on an "external" event.
        // The same user gets true on an event with any other mode, unless "ext_appts_option" is on
        // and the mode is "other".
        return (TextUtils.isEmpty(accessToken) || !isExternalAppointment || "CORE".equalsIgnoreCase(appSource)) && !hasOtherAppointmentOption;
    }

}
