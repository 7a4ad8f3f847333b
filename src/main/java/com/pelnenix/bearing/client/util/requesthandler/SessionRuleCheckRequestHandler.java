/*
 * Checks register and unregister rules for a SessionSchedulingRequest on an AsyncTask background
 * thread. doInBackground returns the request when no rule blocks it, and returns null after
 * showing a dialog and reporting failure. onPostExecute continues the chain only for a non-null
 * result, so the successor runs after the checks, on the task's completion callback. Any other
 * request type is logged and failed immediately.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.eventguide.sessions.SessionRegistrationDataProvider;
import com.pelnenix.bearing.client.eventguide.sessions.SessionsDataProvider;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;
import com.pelnenix.bearing.client.view.DefaultAlertDialogFragment;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ScheduleDialogHelper;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.util.List;

/**
 * Runs Session register/unregister checks to ensure that there are no issues with the request.
 * If there are, it shows the appropriate dialog and stops request processing.
 * The checks run on a background thread; the next handler is run once they complete.
 */
public class SessionRuleCheckRequestHandler extends RequestHandler {
    public SessionRuleCheckRequestHandler() {
    }

    public SessionRuleCheckRequestHandler(Parcel in) {
        super.readFromParcel(in);
    }

    @Override
    public void executeRequest(Request requestIn) {
        if (requestIn instanceof SessionSchedulingRequest) {
            // Local class, so onPostExecute can call this handler's runNextRequestHandler.
            class RuleCheckTask extends AsyncTask<SessionSchedulingRequest, Integer, SessionSchedulingRequest> {

                @Override
                protected SessionSchedulingRequest doInBackground(SessionSchedulingRequest... params) {
                    // Only the first element is used; the caller always passes a one-element
                    // array.
                    SessionSchedulingRequest request = params[0];
                    String eventOid = request.getEventOid();
                    String sessionOid = request.getSession().getOid();
                    // Registration state for the session in this event; the rule checks below rely
                    // on it being non-null.
                    SessionRegistrationState registrationState = SessionRegistrationDataProvider.getProvider(eventOid).getSessionRegistrationState(sessionOid);
                    SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG dialogToShow;


                    dialogToShow = null;
                    // Register rules, first match wins. A declined invitation, or a session that
                    // is neither reserved nor self-reservable, is not allowed. Being after the
                    // action window is the next rule. Otherwise the count is checked only when the
                    // maximum exceeds 1: e.g. a maximum of 3 with 2 registered passes, and with 3
                    // registered it is over the maximum.
                    if (request.isIntendingToRegister()) {
                        if (registrationState.hasDeclinedInvitation() ||
                                (!registrationState.isReserved() && !registrationState.canSelfReserve())) {
                            dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.REGISTERING_NOT_ALLOWED;
                        } else if (SessionRegistrationState.SESSION_ACTION_WINDOW_STATE.ACTION_WINDOW_AFTER == registrationState.getSessionActionWindowState(eventOid, sessionOid)) {
                            dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.REGISTERING_OUTSIDE_WINDOW;
                        } else if (1 < registrationState.getMaxSessionRegistrations()) {
                            List<Session> currentRegistrations = SessionsDataProvider.getProvider(eventOid).getRegisteredSessions(sessionOid);
                            if (currentRegistrations.size() >= registrationState.getMaxSessionRegistrations()) {
                                dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.REGISTERING_OVER_MAX_ALLOWED;
                            }
                        }
                    } else {
                        // Unregister rules, first match wins: not reserved; then before or after
                        // the action window; otherwise, blocked if at most one session is
                        // registered, e.g. a list of size 1 gives UNREGISTERING_MINIMUM_REQUIRED.
                        if (!registrationState.isReserved()) {
                            dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.UNREGISTERING_NOT_REGISTERED;
                        } else if (SessionRegistrationState.SESSION_ACTION_WINDOW_STATE.ACTION_WINDOW_BEFORE == registrationState.getSessionActionWindowState(eventOid, sessionOid) ||
                            SessionRegistrationState.SESSION_ACTION_WINDOW_STATE.ACTION_WINDOW_AFTER == registrationState.getSessionActionWindowState(eventOid, sessionOid)) {
                            dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.UNREGISTERING_OUTSIDE_WINDOW;
                        } else {
                            SessionsDataProvider sessionsDataProvider = SessionsDataProvider.getProvider(eventOid);
                            List<Session> registeredSessions = sessionsDataProvider.getRegisteredSessions(sessionOid);
                            if (registeredSessions.size() <= 1) {
                                dialogToShow = SessionRegistrationState.AUTOMATIC_ADMISSION_RULE_DIALOG.UNREGISTERING_MINIMUM_REQUIRED;
                            }
                        }
                    }

                    // A matched rule is mapped to a dialog type, the dialog is shown if one can be
                    // built, and failure is reported; returning null keeps onPostExecute from
                    // continuing the chain.
                    if (null != dialogToShow) {
                        // Show alert explaining registration requirements for a session.
                        ScheduleDialogHelper helper = new ScheduleDialogHelper();
                        String dialogType = helper.getDialogTypeFromAutomaticAdmissionRuleDialog(dialogToShow);
                        DefaultAlertDialogFragment.Builder dialogBuilder = helper.buildDialogFromDialogType(dialogType);

                        if (null != dialogBuilder) {
                            if (ApplicationDelegate.getContext() instanceof ApplicationDelegate) {
                                ((ApplicationDelegate) ApplicationDelegate.getContext()).showDialog(dialogBuilder.build(), DefaultAlertDialogFragment.TAG);
                            }
                        }
                        request.onRequestFailed();
                        return null;
                    }

                    return request;
                }

                @Override
                protected void onPostExecute(SessionSchedulingRequest request) {
                    // Null means a rule already failed the request, so nothing more is done.
                    if (null != request) {
                        runNextRequestHandler(request);
                    }
                }
            }

            RuleCheckTask task = new RuleCheckTask();
            // AsyncTask execution takes a varargs array, so the single request is wrapped.
            SessionSchedulingRequest [] requests = new SessionSchedulingRequest[1];
            requests[0] = (SessionSchedulingRequest)requestIn;
            if (task instanceof AsyncTask) {
                // Runs the task through the instrumentation wrapper rather than calling execute
                // directly.
                AsyncTaskInstrumentation.execute(task, requests);
            } else {
                task.execute(requests);
            }
        } else {
            CCLogger.warn(SessionRuleCheckRequestHandler.class, "executeRequest", "expecting to have a session scheduling request to proceed");
            // Failure is reported only for non-null input; a null request is just logged.
            if (null != requestIn) {
                requestIn.onRequestFailed();
            }
        }
    }

    public static final Parcelable.Creator<SessionRuleCheckRequestHandler> CREATOR = new Parcelable.Creator<SessionRuleCheckRequestHandler>() {
        @Override
        public SessionRuleCheckRequestHandler createFromParcel(Parcel source) {
            return new SessionRuleCheckRequestHandler(source);
        }

        @Override
        public SessionRuleCheckRequestHandler[] newArray(int size) {
            return new SessionRuleCheckRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
