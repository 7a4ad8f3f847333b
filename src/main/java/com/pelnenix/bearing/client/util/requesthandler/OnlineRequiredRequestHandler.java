/*
 * Chain step that continues only when the network check reports the device online. Otherwise it
 * shows the dialog chosen by dialogType, if one can be built, and marks the request as failed. Its
 * Parcel layout is the base successor data followed by dialogType.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.util.ScheduleDialogHelper;

/**
 * Checks if device is online. If not, shows a dialog and stops execution of the request chain.
 */
public class OnlineRequiredRequestHandler extends RequestHandler {
    /**
     * Null until setOfflineDialogType is called; selects which dialog buildDialogFromDialogType
     * returns.
     */
    private String dialogType;

    public OnlineRequiredRequestHandler() {
    }

    public OnlineRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Same read order as writeToParcel: successor data, then dialogType.
     */
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        dialogType = in.readString();
    }

    public void setOfflineDialogType(String dialogIn) {
        dialogType = dialogIn;
    }

    @Override
    public void executeRequest(Request request) {
        if (NetworkAvailabilityCheck.isOnline()) {
            runNextRequestHandler(request);
        } else {
            ScheduleDialogHelper helper = new ScheduleDialogHelper();
            DefaultAlertDialogFragment.Builder dialogBuilder = helper.buildDialogFromDialogType(dialogType);

            // The dialog is shown only when a builder exists and the application context is an
            // ApplicationDelegate; otherwise it is silently skipped.
            if (null != dialogBuilder && (ApplicationDelegate.getContext() instanceof ApplicationDelegate)) {
                ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
            }

            // Called whether or not a dialog was shown; request must be non-null on this path.
            request.onRequestFailed();
        }
    }

    public static final Parcelable.Creator<OnlineRequiredRequestHandler> CREATOR = new Parcelable.Creator<OnlineRequiredRequestHandler>() {
        @Override
        public OnlineRequiredRequestHandler createFromParcel(Parcel source) {
            return new OnlineRequiredRequestHandler(source);
        }

        @Override
        public OnlineRequiredRequestHandler[] newArray(int size) {
            return new OnlineRequiredRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(dialogType);
    }
}
