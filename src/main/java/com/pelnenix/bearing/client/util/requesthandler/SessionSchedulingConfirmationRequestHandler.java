package com.pelnenix.bearing.client.util.requesthandler;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

/**
 * Asks user for confirmation based on the value of the `dialogResponse` field of the request.
 * If the user already responded to the dialog, calls to the next handler or sends the appropriate
 * completion to the original request.
 * If the user has not previously responded to the dialog, it shows the appropriate dialog depending on whether the user intends to register or unregister.
 */
public class SessionSchedulingConfirmationRequestHandler extends RequestHandler {

    public SessionSchedulingConfirmationRequestHandler() {
    }

    public SessionSchedulingConfirmationRequestHandler(Parcel in) {
        super.readFromParcel(in);
    }

    /**
     * Runs twice per confirmation: first to show the dialog, then again as the dialog's button
     * handler once the answer is recorded on the request.
     */
    public void executeRequest(Request requestIn) {
        if (requestIn.hasDialogResponded()) {
            // Only the positive button continues the chain. Any other recorded answer cancels the
            // request rather than failing it.
            if (DialogInterface.BUTTON_POSITIVE == requestIn.getDialogResponse()) {
                runNextRequestHandler(requestIn);
            } else {
                requestIn.onRequestCancelled();
            }
        } else if (requestIn instanceof SessionSchedulingRequest) {
            SessionSchedulingRequest request;

            request = (SessionSchedulingRequest) requestIn;
            String dialogType;
            if (request.isIntendingToRegister()) {
                dialogType = "sessionSchedulingDialog-session-capacity-register";
            } else {
                dialogType = "sessionSchedulingDialog-session-capacity-unregister";
            }
            ScheduleDialogHelper helper = new ScheduleDialogHelper();
            DefaultAlertDialogFragment.Builder dialogBuilder = helper.buildDialogFromDialogType(dialogType);

            // If no builder exists for the type, no dialog appears and the request is neither
            // continued nor completed.
            if (null != dialogBuilder) {
                dialogBuilder.setPositiveRequestHandler(this);
                dialogBuilder.setNegativeRequestHandler(this);
                dialogBuilder.setMainRequest(request);
                if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                    ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                }
            }
        }
    }

    public static final Parcelable.Creator<SessionSchedulingConfirmationRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingConfirmationRequestHandler>() {
        @Override
        public SessionSchedulingConfirmationRequestHandler createFromParcel(Parcel source) {
            return new SessionSchedulingConfirmationRequestHandler(source);
        }

        @Override
        public SessionSchedulingConfirmationRequestHandler[] newArray(int size) {
            return new SessionSchedulingConfirmationRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
