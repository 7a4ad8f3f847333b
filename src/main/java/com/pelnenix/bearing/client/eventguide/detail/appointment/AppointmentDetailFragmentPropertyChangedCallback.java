/*
 * Re-renders the appointment detail fragment on any view-model property change, whichever property
 * fired, by passing the view model's current data to showAppointment.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.databinding.Observable;

/**
 * Handles the onPropertyChanged from the ViewModel
 */
class AppointmentDetailFragmentPropertyChangedCallback extends Observable.OnPropertyChangedCallback {

    final AppointmentDetailFragment fragment;

    AppointmentDetailFragmentPropertyChangedCallback(AppointmentDetailFragment appointmentDetailFragment) {
        this.fragment = appointmentDetailFragment;
    }

    @Override
    public void onPropertyChanged(Observable sender, int propertyId) {
        fragment.showAppointment(fragment.viewModel.getData());
    }
}
