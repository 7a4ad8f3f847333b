/*
 * A Request that, on success, sends a local broadcast with action
 * "com.pelnenix.appointment.create"; cancellation and failure do nothing. It is Parcelable:
 * CREATOR rebuilds an instance through the Parcel constructor, which lets the superclass read back
 * its own fields.
 */
package com.pelnenix.bearing.client.eventguide.detail.appointment;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;

public class CreateAppointmentRequest extends Request {

    public static final Parcelable.Creator<CreateAppointmentRequest> CREATOR = new Parcelable.Creator<CreateAppointmentRequest>() {
        @Override
        public CreateAppointmentRequest createFromParcel(Parcel source) {
            return new CreateAppointmentRequest(source);
        }

        @Override
        public CreateAppointmentRequest[] newArray(int size) {
            return new CreateAppointmentRequest[size];
        }
    };

    public CreateAppointmentRequest(Parcel source) {
        super.readFromParcel(source);
    }

    public CreateAppointmentRequest() {
    }

    @Override
    public void onRequestSucceeded() {
        // Only receivers registered through LocalBroadcastManager for this exact action string
        // receive it, and the intent carries no extras.
        Intent intent = new Intent("com.pelnenix.appointment.create");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

    @Override
    public void onRequestCancelled() {

    }

    @Override
    public void onRequestFailed() {

    }

    @Override
    public int describeContents() {
        return 0;
    }
}
