/*
 * Loads one appointment as an AsyncTask. onPreExecute raises viewModel.dataLoading. doInBackground
 * asks viewModel.dataModel for the appointment of viewModel.oid. onPostExecute, on the main
 * thread, attaches the state callback, publishes the result and lowers the flag.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.detail.model.Appointment;

/**
 * Builds the view model's appointment from the local database off the main thread, then hands it
 * to the view model, which observers redraw from; dataLoading is set while it runs.
 */
class LoadAppointmentTask extends AsyncTask<Void, Void, Appointment> {

    private final AppointmentViewModel viewModel;

    LoadAppointmentTask(AppointmentViewModel viewModel) {
        this.viewModel = viewModel;
    }

    @Override
    protected void onPreExecute() {
        viewModel.dataLoading.set(true);
    }

    @Override
    protected Appointment doInBackground(Void... params) {
        // Runs on a worker thread, and the view model's oid must already be set when execute is
        // called.
        return viewModel.dataModel.createAppointment(viewModel.oid);
    }

    @Override
    protected void onPostExecute(Appointment appointment) {
        // The state listener sends the user's accept or decline on; it is added before observers
        // of the appointment see it.
        if (appointment != null) {
            appointment.appointmentState.addOnPropertyChangedCallback(viewModel.getAppointmentStateChangedCallback());
        }
        viewModel.appointment.set(appointment);
        // set() tells observers of a change only; no schedule item (null, as before) must still reach the page.
        if (appointment == null) viewModel.appointment.notifyChange();
        // Lowered last, so loading ends only after the appointment, or null, has been published to
        // observers.
        viewModel.dataLoading.set(false);
    }
}
