/*
 * Chain step that passes the request on only when a user is authenticated. Otherwise it shows the
 * dialog named by dialogType, whose positive button runs a LoginRequestHandler, and marks the
 * request as failed. The dialog type is Parcelable state, so it is restored along with the
 * successor.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

/**
 * Checks if there is no known authenticated user.
 * If not, it shows a dialog explaining why the user needs to be logged in and asking for confirmation to do so.
 * Chain execution stops if the user has not previously logged in.
 */
public class LoginRequiredRequestHandler extends RequestHandler {
    /**
     * Null until setLoginRequiredDialogType is called; passed as is to buildDialogFromDialogType.
     */
    private String dialogType;

    public LoginRequiredRequestHandler() {
    }

    public LoginRequiredRequestHandler(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Reads the successor data first, then dialogType, matching the order in writeToParcel.
     */
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        dialogType = in.readString();
    }

    public void setLoginRequiredDialogType(String dialogIn) { dialogType = dialogIn; }

    @Override
    public void executeRequest(Request request) {
        if (AuthenticationHelper.isAuthenticated()) {
            runNextRequestHandler(request);
        } else {
            ScheduleDialogHelper helper = new ScheduleDialogHelper();
            DefaultAlertDialogFragment.Builder dialogBuilder = helper.buildDialogFromDialogType(dialogType);

            if (null != dialogBuilder) {
                // Uses a fresh handler with no successor, so accepting the dialog only opens login
                // and does not resume this chain.
                dialogBuilder.setPositiveRequestHandler(new LoginRequestHandler());
                if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                    ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                }
            }

            // Failure is reported even when no dialog could be built or shown.
            if (null != request) {
                request.onRequestFailed();
            }
        }
    }

    public static final Parcelable.Creator<LoginRequiredRequestHandler> CREATOR = new Parcelable.Creator<LoginRequiredRequestHandler>() {
        @Override
        public LoginRequiredRequestHandler createFromParcel(Parcel source) {
            return new LoginRequiredRequestHandler(source);
        }

        @Override
        public LoginRequiredRequestHandler[] newArray(int size) {
            return new LoginRequiredRequestHandler[size];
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
