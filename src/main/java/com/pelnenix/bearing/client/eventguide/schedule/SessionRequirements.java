/*
 * Two entry points, one for sessions with server-side capacity and one legacy path. Each first
 * runs isAllowedBySessionRules, which shows the rule's dialog and broadcasts the unchanged state
 * on refusal. Each then wraps the change in a SessionSchedulingRequest and chains handlers into a
 * RequestBuilder. The capacity path chains online, login, an optional confirmation, and the
 * scheduling handler; the legacy path chains only an optional login before it.
 */
package com.pelnenix.bearing.client.eventguide.schedule;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.EntityPolicyHelper;
import com.pelnenix.bearing.client.util.request.RequestBuilder;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.util.requesthandler.LoginRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OnlineRequiredRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.OptionalLoginRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingConfirmationRequestHandler;
import com.pelnenix.bearing.client.util.requesthandler.SessionSchedulingRequestHandler;
import com.pelnenix.util.analytics.TrackedParameterContext;

/**
 * Provides the requirements to add a session to, or remove it from, the user's schedule: the
 * session rules are checked first, then a {@link SessionSchedulingRequest} runs through the chain
 * of handlers that ends with the change itself. Whenever the change is refused or cancelled, the
 * session's previous state is broadcast so the schedule button comes back.
 */
public class SessionRequirements {

    /**
     * Reserves (or gives up) a seat in the session on the server. The device must be online and
     * the user logged in; a session with limited capacity also asks for confirmation. The schedule
     * item stays pending until the server answers.
     *
     * @param eventOid        the event of the session
     * @param session         the session to add or remove
     * @param isAdding        true to add the session, false to remove it
     * @param trackingContext where the user asked for the change, for metrics
     */
    public static void handleSessionSchedulingRequest(String eventOid, Session session, boolean isAdding,
                                                      TrackedParameterContext trackingContext) {
        // A refusal has already shown the dialog and sent the broadcast inside the check, so
        // nothing more is needed here.
        if (!isAllowedBySessionRules(session, isAdding)) {
            return;
        }

        // A null tracking context is passed on as a null string.
        SessionSchedulingRequest request = new SessionSchedulingRequest(session,
                trackingContext == null ? null : trackingContext.toString(), isAdding, eventOid);
        // Only the exact value "limited" counts; null or any other capacity type is treated as
        // unlimited, and the constant-first equals avoids a NullPointerException on null.
        boolean isLimitedCapacity = "limited".equals(session.getCapacityType());

        RequestBuilder requestBuilder = new RequestBuilder();

        OnlineRequiredRequestHandler onlineRequiredRequestHandler = new OnlineRequiredRequestHandler();
        // The offline dialog depends on the direction of the change.
        onlineRequiredRequestHandler.setOfflineDialogType(isAdding
                ? "sessionSchedulingDialog-session-capacity-register-offline"
                : "sessionSchedulingDialog-session-capacity-unregister-offline");
        requestBuilder.chainRequest(onlineRequiredRequestHandler);

        LoginRequiredRequestHandler loginRequiredRequestHandler = new LoginRequiredRequestHandler();
        // The login dialog depends on the capacity type, not on the direction.
        loginRequiredRequestHandler.setLoginRequiredDialogType(isLimitedCapacity
                ? "sessionSchedulingDialog-limited-capacity-login-required"
                : "sessionSchedulingDialog-umlimited-capacity-login-required");
        requestBuilder.chainRequest(loginRequiredRequestHandler);

        // Only a seat in a limited session is asked about: "Reserve a spot" / "Give up your spot".
        if (isLimitedCapacity) {
            // Chained after the login handler and before the scheduling handler.
            requestBuilder.chainRequest(new SessionSchedulingConfirmationRequestHandler());
        }

        // With session_capacity on, this sends the registration or unregistration to the server.
        requestBuilder.chainRequest(new SessionSchedulingRequestHandler());

        // Nothing goes to the chain until build has assembled the handlers in the order they were
        // chained.
        requestBuilder.build().executeRequest(request);
    }

    /**
     * Adds the session to, or removes it from, My Schedule on the device and queues the change for
     * the server. A user who is not logged in is offered, once, to log in first.
     *
     * @param eventOid        the event of the session
     * @param session         the session to add or remove
     * @param isAdding        true to add the session, false to remove it
     * @param trackingContext where the user asked for the change, for metrics
     */
    public static void handleSessionSchedulingRequestLegacy(String eventOid, Session session, boolean isAdding,
                                                            TrackedParameterContext trackingContext) {
        if (!isAllowedBySessionRules(session, isAdding)) {
            return;
        }

        SessionSchedulingRequest request = new SessionSchedulingRequest(session,
                trackingContext == null ? null : trackingContext.toString(), isAdding, eventOid);

        RequestBuilder requestBuilder = new RequestBuilder();

        OptionalLoginRequestHandler optionalLoginRequestHandler = new OptionalLoginRequestHandler();
        // The optional login handler is given the app setting key "loginToSyncSchedule".
        optionalLoginRequestHandler.setAppSettingCheckKey("loginToSyncSchedule");
        requestBuilder.chainRequest(optionalLoginRequestHandler);

        // With session_capacity off, this toggles the session through MyScheduleHandler.
        requestBuilder.chainRequest(new SessionSchedulingRequestHandler());

        requestBuilder.build().executeRequest(request);
    }

    /**
     * Checks the session rules (entity policies) of the change. A refused change shows the rule's
     * dialog and broadcasts the session's unchanged state.
     *
     * @return true when the change may go ahead
     */
    private static boolean isAllowedBySessionRules(Session session, boolean isAdding) {
        EntityPolicyHelper entityPolicyHelper = new EntityPolicyHelper();
        // 0 means allowed; any other value is the error code passed to showPolicyErrorDialog.
        int policyError = isAdding
                ? entityPolicyHelper.isAddingSessionAllowed(session.getOid())
                : entityPolicyHelper.isRemovingFromScheduleAllowed(session.getOid());

        if (policyError == 0) {
            return true;
        }

        // The dialog appears only when the application context is an ApplicationDelegate whose
        // current activity is a FragmentActivity. Otherwise the refusal is silent, but the
        // broadcast below is still sent.
        if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
            Activity activity = ((ApplicationDelegate) ApplicationDelegate.getContext()).getCurrentActivity();
            if (activity instanceof FragmentActivity) {
                entityPolicyHelper.showPolicyErrorDialog(policyError, (FragmentActivity) activity);
            }
        }
        // !isAdding is the unchanged state: a refused add sends false and a refused removal sends
        // true.
        SessionRegistrationState.sendAddRemoveBroadcast(!isAdding, session.getOid());
        return false;
    }
}
