package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.util.date.DateUtility;

public class AppointmentDetailMainSectionViewModel {

    public Appointment appointment;

    public static AppointmentDetailMainSectionViewModel newInstance(Appointment appointment) {
        AppointmentDetailMainSectionViewModel viewModel = new AppointmentDetailMainSectionViewModel();
        viewModel.appointment = appointment;
        return viewModel;
    }

    public String getReadableAppointmentDateTime() {
        return DateUtility.formatDisplayableStartAndEndDate(appointment.getAppointmentStartDateTime(),
                appointment.getAppointmentEndDateTime(),
                Event.getSelectedEventTimeZone());
    }

    /**
     * The View argument lets the layout bind this as a click handler.
     */
    public void acceptAppointment(View view) { // TODO Probably remove View as parameter. Does not look like it is used for anything
        // Only updates the observable state; persisting or sending the response is left to
        // observers of appointmentState.
        appointment.appointmentState.set(ScheduleItemInvitee.State.ACCEPTED);
    }

    public void declineAppointment(View view) { // TODO Probably remove View as parameter. Does not look like it is used for anything
        appointment.appointmentState.set(ScheduleItemInvitee.State.DECLINED);
    }
}
