/*
 * Row view model for a single invitation, created through newInstance, which sets the appointment
 * field inherited from the base appointment detail view model. Accept and decline first run the
 * base behaviour, then ask MyScheduleHandler to update the current user's invitee state
 * asynchronously, tagged with the invitation context. It also gives the first requester's name for
 * display and opens the appointment's detail screen.
 */
package com.pelnenix.bearing.client.eventguide.invitations.viewmodel;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.pelnenix.bearing.client.eventguide.detail.appointment.AppointmentDetailMainSectionViewModel;
import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class InvitationsListItemViewModel extends AppointmentDetailMainSectionViewModel {

    /**
     * Each row's view model gets its own handler.
     */
    private MyScheduleHandler handler = new MyScheduleHandler();


    public static InvitationsListItemViewModel newInstance(Appointment appt) {
        InvitationsListItemViewModel model = new InvitationsListItemViewModel();
        // Later methods dereference this field without checks, so appt is expected to be non-null.
        model.appointment = appt;
        return model;
    }

    @Override
    public void acceptAppointment(View view){
        super.acceptAppointment(view);
        // Runs after the base behaviour and does not wait for the async update to finish.
        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
                ScheduleItemInvitee.State.ACCEPTED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
    }


    @Override
    public void declineAppointment(View view){
        super.declineAppointment(view);
        handler.updateInviteeAsync(appointment.getOid(), User.getInstance().getIdent(),
                ScheduleItemInvitee.State.DECLINED, TrackedParameterContext.ACTION_CONTEXT_INVITATION);
    }

    public String getAppointmentRequestersName(){
        String requesterName = "";

        // With no requesters this returns "", so the row shows a blank name; only the first
        // requester is named.
        if(appointment.getRequesters().size() > 0){
            requesterName = appointment.getRequesters().get(0).getName();
        }

        return requesterName;
    }


    public void navigateToDetailPage(View view) {
        Uri.Builder uriBuilder = Uri.parse("nx://detail").buildUpon();
        uriBuilder.appendQueryParameter("tableName", "schedule_items");
        uriBuilder.appendQueryParameter("oid", appointment.getOid());

        IntentBuilder intentBuilder = new IntentBuilder();
        Intent intent = intentBuilder.buildBaseActivityIntentFromNxUrl(view.getContext(), uriBuilder.toString());

        view.getContext().startActivity(intent);
    }
}
