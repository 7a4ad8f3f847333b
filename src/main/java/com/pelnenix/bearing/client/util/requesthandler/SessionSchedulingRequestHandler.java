/*
 * Dispatches a session scheduling request to one of two paths. When the "session_capacity" feature
 * is enabled, registration or unregistration runs as a background task. Otherwise the request's
 * session and register flag go to Session's async toggle. The handler keeps no fields of its own,
 * and its Parcelable support rebuilds it from a parcel through the inherited readFromParcel.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionRegistrationTask;
import com.pelnenix.bearing.client.eventguide.schedule.service.SessionUnregistrationTask;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.util.request.Request;
import com.pelnenix.bearing.client.util.request.SessionSchedulingRequest;

public class SessionSchedulingRequestHandler extends RequestHandler  {

    @Override
	public void executeRequest(Request request) {
		// Any request that is not a SessionSchedulingRequest is ignored, and no error is reported.
		if (request instanceof SessionSchedulingRequest) {
			SessionSchedulingRequest sessionRequest = (SessionSchedulingRequest) request;

			if (ApplicationSettings.isFeatureEnabled("session_capacity")) {
				if (sessionRequest.isIntendingToRegister()) {
					// Running on THREAD_POOL_EXECUTOR lets these tasks run in parallel rather than
					// queueing on AsyncTask's default serial executor.
					new SessionRegistrationTask(sessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					new SessionUnregistrationTask(sessionRequest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			} else {
				// Without the capacity feature, the register flag is passed straight through, so
				// this single call covers both adding and removing.
				Session.toggleScheduleSingleAsync(
						sessionRequest.getSession(),
						sessionRequest.isIntendingToRegister(),
						null);
			}
		}
	}

	/********************************************
	 * Parcelable Implementation
	 ********************************************/
	public SessionSchedulingRequestHandler() {
	}

	
	
	@Override
	public int describeContents() {
		return 0;
	}

    public static final Parcelable.Creator<SessionSchedulingRequestHandler> CREATOR = new Parcelable.Creator<SessionSchedulingRequestHandler>() {
        public SessionSchedulingRequestHandler createFromParcel(Parcel in) {
            return new SessionSchedulingRequestHandler(in);
        } 

        public SessionSchedulingRequestHandler[] newArray(int size) {
            return new SessionSchedulingRequestHandler[size];
        }

    };  

    /**
     * Only CREATOR calls this; all state is restored by the superclass's readFromParcel.
     */
    private SessionSchedulingRequestHandler(Parcel source) {
    	readFromParcel(source);
    }

}
