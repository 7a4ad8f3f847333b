/*
 * Associates the current user with the selected event and reports progress through three hooks
 * that a subclass supplies. didStart runs first, before the request is made, and the request's
 * outcome then arrives as either didFinish or didFail. Subclasses in this package use these hooks
 * to show and hide a progress dialog and to call their finish action.
 */
package com.pelnenix.bearing.client.navigation.access;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

public abstract class RegisterAttendeeHelper {
    private static final String TAG = RegisterAttendeeHelper.class.getSimpleName();

    protected void registerAttendee(final boolean showNextActions) {
        didStart();
        HttpClientResultCallback callback = new HttpClientResultCallback() {
            @Override public void didStartRequest() {};

            // Any finished request counts as success, whatever its status, and the status, headers
            // and body are not passed on.
            @Override public void didFinishRequest(int status, HttpHeaders headers, Object parsedBody) {
                didFinish();
            };

            // The error is logged before the subclass hears of it.
            @Override public void didFinishWithError(HubError error) {
                CCLogger.error(TAG, "didFinishWithError: " + error.getMessage());
                didFail(error);
            }
        };

        User.getInstance().associateEvent(Event.getSelectedEventOid(), callback);
    }

    public abstract void didStart();
    protected abstract void didFinish();
    protected abstract void didFail(HubError error);

}
