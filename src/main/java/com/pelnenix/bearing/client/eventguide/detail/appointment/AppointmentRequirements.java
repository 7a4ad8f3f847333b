package com.pelnenix.bearing.client.eventguide.detail.appointment;

import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;

/**
 * Provides specific requirements to perform an appointment "action".  Do not use this class to
 * perform the actions related to the appointment themselves.
 *
 */
public class AppointmentRequirements {

    /**
     * Method should be passed an appointment mode to identify if an {@link OptionalLoginRequestHandler}
     * or {@link LoginRequiredRequestHandler} should be used to handle the
     * creation of an appointment
     *
     * @param appointmentMode the type of appointment to perform the actions on
     */
    public static void handleAppointmentCreationRequest(String appointmentMode) {
        CreateAppointmentRequest request = new CreateAppointmentRequest();

        RequestBuilder requestBuilder = new RequestBuilder();

        // External appointments require login, and the dialog type selects which login prompt is
        // shown.
        if ("external".equals(appointmentMode)) {
            LoginRequiredRequestHandler loginRequiredRequestHandler = new LoginRequiredRequestHandler();
            loginRequiredRequestHandler.setLoginRequiredDialogType("sessionSchedulingDialog-general-login-required");
            requestBuilder.chainRequest(loginRequiredRequestHandler);

        } else {
            // assume native as default mode if appointmentMode does not match an external appointment
            OptionalLoginRequestHandler optionalLoginRequestHandler = new OptionalLoginRequestHandler();
            // For native appointments login is optional, and the "loginToSyncSchedule" app setting
            // decides whether to prompt.
            optionalLoginRequestHandler.setAppSettingCheckKey("loginToSyncSchedule");
            requestBuilder.chainRequest(optionalLoginRequestHandler);
        }

        // The chained handler runs before the create request and decides whether it goes ahead.
        requestBuilder.build().executeRequest(request);
    }
}
