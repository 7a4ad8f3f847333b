/*
 * Carries one session register or unregister action through the handler chain: the session, a
 * metric context, the intent flag and the event oid. It is Parcelable. writeToParcel writes the
 * base dialog fields first, then session, metric context, intent byte and event oid, and
 * readFromParcel reads them back in that same order. Success does nothing; failure and
 * cancellation both broadcast the reverse of the intended change for the session's oid.
 */
package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.SessionRegistrationState;
import com.pelnenix.bearing.client.model.Session;

public class SessionSchedulingRequest extends Request {
    private Session session;
    private String  metricContext;
    private boolean intendToRegister;
    private String  eventOid;

    public SessionSchedulingRequest(Session sessionIn, String metricContextIn, boolean intendToRegisterIn, String eventOidIn) {
        session = sessionIn;
        metricContext = metricContextIn;
        intendToRegister = intendToRegisterIn;
        eventOid = eventOidIn;
    }

    /**
     * Must read fields in exactly the order writeToParcel writes them; the super call consumes the
     * dialog byte and int first.
     */
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        session = in.readParcelable(Session.class.getClassLoader());
        metricContext = in.readString();
        intendToRegister = in.readByte() != 0;
        eventOid = in.readString();
    }

    /**
     * Parcel constructor; leaves restoring the fields entirely to readFromParcel.
     */
    public SessionSchedulingRequest(Parcel in) {
        readFromParcel(in);
    }

    public Session getSession() {
        return session;
    }

    public String getMetricContext() {
        return metricContext;
    }

    public boolean isIntendingToRegister() {
        return intendToRegister;
    }

    /**
     * Maps the intent flag to an operation name, e.g. true gives "register" and false gives
     * "unregister".
     */
    public String getReservationOperation() {
        return isIntendingToRegister() ? "register" : "unregister";
    }

    public String getEventOid() {
        return eventOid;
    }

    @Override
    public void onRequestSucceeded() {

    }

    @Override
    public void onRequestCancelled() {
        // Sends the negated intent, so a failed or cancelled register attempt broadcasts false for
        // the session oid; session must be non-null here.
        SessionRegistrationState.sendAddRemoveBroadcast(!intendToRegister, session.getOid());
    }

    @Override
    public void onRequestFailed() {
        SessionRegistrationState.sendAddRemoveBroadcast(!intendToRegister, session.getOid());
    }

    public static final Parcelable.Creator<SessionSchedulingRequest> CREATOR = new Parcelable.Creator<SessionSchedulingRequest>() {
        @Override
        public SessionSchedulingRequest createFromParcel(Parcel source) {
            return new SessionSchedulingRequest(source);
        }

        @Override
        public SessionSchedulingRequest [] newArray(int size) {
            return new SessionSchedulingRequest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Order must match readFromParcel: session, metric context, intent byte, event oid.
        dest.writeParcelable(session, flags);
        dest.writeString(metricContext);
        dest.writeByte((byte) (intendToRegister ? 1 : 0));
        dest.writeString(eventOid);
    }
}
