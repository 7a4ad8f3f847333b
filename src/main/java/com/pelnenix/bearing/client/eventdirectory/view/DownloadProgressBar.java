/*
 * A progress bar that tracks one download by listening for local broadcasts. It reads a download
 * type and an oid from its XML attributes, lazily builds a DownloadReceiver filtered on that
 * type's update action, and registers it while attached to a window and unregisters it on detach.
 * Start and update callbacks change the progress only when the payload's "oid" matches this view's
 * oid, and the complete and error callbacks leave the bar unchanged.
 */
package com.pelnenix.bearing.client.eventdirectory.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventdirectory.event.download.DownloadReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadProgressBar extends ProgressBar implements DownloadReceiver.DownloadReceiverDelegate {
    private static final String TAG = DownloadProgressBar.class.getSimpleName();

    private String downloadType;
    private String oid;
    private DownloadReceiver receiver;

    /**
     * This constructor skips init, so downloadType and oid stay null; until setOid is called,
     * every download callback returns early.
     */
    public DownloadProgressBar(Context context) {
        super(context);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DownloadProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Attributes are read by index 0 and 1 of the DownloadProgressBar styleable, and nothing is
     * read when attrs is null; the TypedArray is recycled once both values are copied out.
     */
    protected void init(Context context, AttributeSet attrs) {
        if (context != null && attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DownloadProgressBar);
            downloadType = a.getString(0);
            oid = a.getString(1);
            a.recycle();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(getDownloadReceiver());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // getDownloadReceiver returns one cached instance, so the receiver registered here is the
        // same one whose filter is used and the one unregistered on detach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(getDownloadReceiver(), getDownloadReceiver().getIntentFilter());
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }

    /**
     * The receiver is built on first use with whatever downloadType holds at that moment, normally
     * on the first attach.
     */
    protected DownloadReceiver getDownloadReceiver() {
        if (receiver == null) {
            receiver = new DownloadReceiver(this, downloadType);
            receiver.setIntentActionFilters(receiver.getUpdateAction());
        }
        return receiver;
    }

    @Override
    public void onDownloadStart(JSONObject jsonObject) throws JSONException {
        // getString throws JSONException when the payload has no "oid", and that exception goes to
        // the caller; optInt gives 0 when "progress" is absent.
        if (oid == null || !oid.equals(jsonObject.getString("oid"))) {
            return;
        }

        setProgress(jsonObject.optInt("progress"));
    }

    @Override
    public void onDownloadUpdate(JSONObject jsonObject, int i) throws JSONException {
        if (oid == null || !oid.equals(jsonObject.getString("oid"))) {
            return;
        }

        // The progress comes from the int argument, not from a field of the payload.
        setProgress(i);
    }

    @Override
    public void onDownloadComplete(JSONObject jsonObject) {

    }

    @Override
    public void onDownloadError(Exception e) {

    }
}
