package com.pelnenix.bearing.client.util.requesthandler;

import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.AppSetting;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.ScheduleDialogHelper;

/**
 * Checks if a give user is not authenticated and the setting associated with provided key has not
 * previously been set to true.
 * If these conditions (not logged in && not set before) are met, shows a "optional login" dialog.
 * Execution of chain stops while that dialog is shown or when the user chooses to log in from it.
 */
public class OptionalLoginRequestHandler extends RequestHandler {
    /**
     * Name of the stored boolean that records whether the optional-login prompt has already been
     * shown.
     */
    private String appSettingKey;

    public OptionalLoginRequestHandler() {
    }

    public OptionalLoginRequestHandler(Parcel in) {
        super.readFromParcel(in);
        appSettingKey = in.readString();
    }

    public void setAppSettingCheckKey(String keyIn) {
        appSettingKey = keyIn;
    }

    @Override
    public void executeRequest(Request request) {
        if (AuthenticationHelper.isAuthenticated()) {
            // Continue chain since there is a logged in user.
            runNextRequestHandler(request);
        } else {
            // If the settings does not contain a boolean value or if it's false, we will show the dialog.
            // The purpose of the dialog is to offer users the user an option to skip login for this request/session.
            if (AppSetting.settingEnabledForKey(appSettingKey) || request.hasDialogResponded()) {
                // A positive answer means the user chose to log in: redirect, then fail the
                // request so the original action is not performed. Any other answer, or no answer,
                // skips login and continues.
                if (request.hasDialogResponded() && DialogInterface.BUTTON_POSITIVE == request.getDialogResponse()) {
                    LoginRequestHandler loginRequestHandler = new LoginRequestHandler();
                    loginRequestHandler.executeRequest(request);
                    request.onRequestFailed();
                } else {
                    runNextRequestHandler(request);
                }
            } else {
                // The setting is saved before the dialog is shown, so the dialog is shown only once.
                AppSetting.saveSettingValueForName(Boolean.TRUE.toString(), appSettingKey);
                ScheduleDialogHelper helper = new ScheduleDialogHelper();
                String dialogType = "sessionSchedulingDialog-general-login-optional";
                DefaultAlertDialogFragment.Builder dialogBuilder = helper.buildDialogFromDialogType(dialogType);

                if (null != dialogBuilder) {
                    // This same handler receives both buttons. When it runs again, the request
                    // carries the dialog answer and is handled by the branch above.
                    dialogBuilder.setPositiveRequestHandler(this);
                    dialogBuilder.setNegativeRequestHandler(this);
                    dialogBuilder.setMainRequest(request);
                    if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                        ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                    }
                }

                // Mark as failure so that the original request gets cancelled.
                request.onRequestFailed();
            }
        }
    }

    public static final Parcelable.Creator<OptionalLoginRequestHandler> CREATOR = new Parcelable.Creator<OptionalLoginRequestHandler>() {
        @Override
        public OptionalLoginRequestHandler createFromParcel(Parcel source) {
            return new OptionalLoginRequestHandler(source);
        }

        @Override
        public OptionalLoginRequestHandler[] newArray(int size) {
            return new OptionalLoginRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(appSettingKey);
    }
}
