package com.pelnenix.bearing.client.util.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base class to create a Request to be processed in a chain of handlers on a pre-defined order.
 * The result of the responses is propagated back to the caller.
 * Classes derived from this one should provide the proper implementation of each of the
 * abstract methods presented here.
 */
public abstract class Request implements Parcelable {

    public static final String TAG = Request.class.getName();

    /**
     * Carries the user's answer to a handler dialog across the chain. dialogResponded tells "no
     * answer yet" apart from an answer whose value is 0.
     */
    private boolean dialogResponded = false;
    private int dialogResponse = 0;

    public boolean hasDialogResponded() {
        return dialogResponded;
    }

    public int getDialogResponse() {
        return dialogResponse;
    }

    /**
     * Called by RequestHandler before each successor runs, so one handler's answer is never read
     * by the next.
     */
    public void clearDialogResponse() {
        dialogResponded = false;
        dialogResponse = 0;
    }

    /**
     * Setting any value, including 0, marks the dialog as answered.
     */
    public void setDialogResponse(int dialogResponseIn) {
        dialogResponse = dialogResponseIn;
        dialogResponded = true;
    }

    /**
     * Subclasses must read in the same order that writeToParcel writes: the flag byte first, then
     * the int.
     */
    protected void readFromParcel(Parcel in) {
        dialogResponded = in.readByte() != 0;
        dialogResponse = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (dialogResponded ? 1 : 0));
        dest.writeInt(dialogResponse);
    }

    /**
     * Invoked when the request was successfully handled in the chain of handlers.
     * No more handlers were added (i.e. there are no more checks needed) so the request finished its
     * chain of responsibility.
     */
    public abstract void onRequestSucceeded();

    /**
     * Invoked when the request failed during the handling on the chain of handlers.
     * Usually a dialog will be shown next asking for confirmation or login/registration for
     * example.
     */
    public abstract void onRequestFailed();

    /**
     * Invoked when the request was successfully handled in the chain of handlers, but it was
     * cancelled, either by the system or by user intervention.
     * Usually a dialog will be shown next asking for confirmation or login/registration for
     * example.
     */
    public abstract void onRequestCancelled();

}
