/*
 * Request handler that ignores the request it receives and its successor, and sends the user from
 * the app's current activity to the login page. It ends the chain: it never calls
 * runNextRequestHandler or any request callback.
 */
package com.pelnenix.bearing.client.util.requesthandler;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.request.Request;

/**
 * Always redirects to login.
 */
public class LoginRequestHandler extends RequestHandler {

    public LoginRequestHandler() {
    }

    /**
     * Only the inherited successor data is read back; writeToParcel is inherited, so the two
     * layouts match.
     */
    public LoginRequestHandler(Parcel in) {
        super.readFromParcel(in);
    }

    /**
     * request may be null, since it is never used.
     */
    @Override
    public void executeRequest(Request request) {
        ApplicationDelegate applicationDelegate = (ApplicationDelegate) ApplicationDelegate.getContext();
        Activity currentActivity = applicationDelegate.getCurrentActivity();

        AuthenticationHelper.redirectToLoginPage(currentActivity, false, false);
    }

    public static final Parcelable.Creator<LoginRequestHandler> CREATOR = new Parcelable.Creator<LoginRequestHandler>() {
        @Override
        public LoginRequestHandler createFromParcel(Parcel source) {
            return new LoginRequestHandler(source);
        }

        @Override
        public LoginRequestHandler[] newArray(int size) {
            return new LoginRequestHandler[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
