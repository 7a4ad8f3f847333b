package com.pelnenix.bearing.client.util.requesthandler;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.request.Request;

/**
 * Handler to process Request objects as part of a Chain of Responsibility pattern.
 * Derived classes should override the executeRequest() abstract method to perform their logic on
 * the Request object and make use of the protected runNextRequestHandler() to call the next
 * handler on the chain, if the current one did not stop the processing of the request.
 */
public abstract class RequestHandler implements Parcelable {
    /**
     * Next handler in the chain. A null value means this is the last handler.
     */
    protected RequestHandler successorReqeust;

    /*
    * Used to create a Chain of Responsibility
    * */
    public void setSuccessorRequest(RequestHandler nextRequestIn) {
        successorReqeust = nextRequestIn;
    }

    /**
     * Format: a flag byte, then if set the successor's class followed by the successor parcel. The
     * class supplies the loader needed to unparcel the successor.
     */
    protected void readFromParcel(Parcel in) {
        boolean isSuccessorRequestSet = in.readByte() != 0;
        if (isSuccessorRequestSet) {
            Class successorClass = (Class) in.readSerializable();
            successorReqeust = in.readParcelable(successorClass.getClassLoader());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean isSuccessorRequestSet = null != successorReqeust;
        dest.writeByte((byte) (isSuccessorRequestSet? 1 : 0));
        if (isSuccessorRequestSet) {
            dest.writeSerializable(successorReqeust.getClass());
            dest.writeParcelable(successorReqeust, flags);
        }
    }

    /**
     * Override this method on subclasses to handle the logic this class will be responsible for.
     * @param request the original Request object to process.
     */
    public abstract void executeRequest(Request request);

    /**
     * Clears the dialog answer before handing off, so a successor starts as if no dialog had been
     * answered. At the end of the chain the request succeeds, and there a null request throws.
     */
    protected void runNextRequestHandler(Request request) {
        if (null != successorReqeust) {
            if (null != request) {
                request.clearDialogResponse();
            }
            successorReqeust.executeRequest(request);
        } else {
            request.onRequestSucceeded();
        }
    }
}
