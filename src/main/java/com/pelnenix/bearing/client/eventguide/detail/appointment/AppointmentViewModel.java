/*
 * Holds one appointment, identified by oid, in observable fields for data binding; it loads the
 * appointment in the background and pushes state changes back out. loadData starts a
 * LoadAppointmentTask only when no appointment is held or a reload is forced. restoreState brings
 * back a parcelled appointment and hooks its appointmentState, so later changes go through
 * updateAppointmentState to the self attendee and to MyScheduleHandler. saveInstanceState and
 * restoreState share the "data" bundle key, and deletion runs in a DeleteAppointmentTask.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.app.Activity;
import android.databinding.Observable;
import android.databinding.ObservableBoolean;
import android.databinding.ObservableField;
import android.os.AsyncTask;
import android.os.Bundle;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;
import com.pelnenix.bearing.client.eventguide.detail.model.AppointmentAttendee;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.analytics.TrackedParameterContext;

public class AppointmentViewModel {
    String TAG = AppointmentViewModel.class.getSimpleName();

    final String oid;

    final AppointmentDataModel dataModel;
    public ObservableField<Appointment> appointment = new ObservableField<>();
    public ObservableBoolean dataLoading = new ObservableBoolean(false);

    private MyScheduleHandler handler = new MyScheduleHandler();

    public AppointmentViewModel(String oid, AppointmentDataModel dataModel) {
        this.oid = oid;
        this.dataModel = dataModel;
    }

    /**
     * Builds a new callback on each call. When it fires, it reads the state of whichever
     * appointment is held at that moment, so the appointment field must be non-null by the time
     * the state changes.
     */
    final Observable.OnPropertyChangedCallback getAppointmentStateChangedCallback() {
        return new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                updateAppointmentState(appointment.get().appointmentState.get());
            }
        };
    }

    /**
     * A forced load reloads even when an appointment is held. THREAD_POOL_EXECUTOR lets the task
     * run in parallel with other AsyncTasks instead of queueing on the serial default executor.
     */
    public void loadData(boolean forceLoading) {
        if (appointment.get() == null || forceLoading) {
            new LoadAppointmentTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle means a first start, so there is nothing to restore and no callback is
        // attached.
        if (savedInstanceState == null) {
            return;
        }

        appointment.set((Appointment) savedInstanceState.getParcelable("data"));
        // The bundle may hold no appointment under "data", so the state callback is attached only
        // when one was restored.
        if (appointment.get() != null) {
            appointment.get().appointmentState.addOnPropertyChangedCallback(getAppointmentStateChangedCallback());
        }
    }

    public void saveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putParcelable("data", getData());
    }

    /**
     * Requires a held appointment; with none, newAppointment is null and the next line throws
     * NullPointerException. The local model changes before the server update is issued, so bound
     * views show the new state without waiting for the async call.
     */
    public void updateAppointmentState(ScheduleItemInvitee.State newAppointmentState) {
        Appointment newAppointment = appointment.get();

        newAppointment.appointmentState.set(newAppointmentState);

        // Update self user
        AppointmentAttendee self = newAppointment.getSelf();
        if (self != null) {
            self.appointmentState.set(newAppointmentState);
        }

        handler.updateInviteeAsync(oid, User.getInstance().getIdent(), newAppointmentState, TrackedParameterContext.ACTION_CONTEXT_DETAIL);
    }

    public Appointment getData() {
        // appointment is set at declaration and never reassigned here, so this returns null only
        // while no appointment is held.
        return appointment != null ? appointment.get() : null;
    }

    public void deleteAppointment(Activity activity) {
        new DeleteAppointmentTask(this, activity).execute(oid);
    }
}
