package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns download broadcasts for a single download type into calls on a delegate, based on the
 * intent action.
 */
public class DownloadReceiver extends BroadcastReceiver {
    /**
     * Intent actions this receiver listens for.
     */
    private String _intentFilters[];
    /**
     * A WeakReference is used on the _delegate so the receiver doesn't keep the delegate alive.
     */
    private WeakReference<DownloadReceiverDelegate> _delegate;
    private String _downloadType;


    public DownloadReceiver(DownloadReceiverDelegate delegate, String downloadType) {
        _delegate = new WeakReference<>(delegate);
        _downloadType = downloadType;
        // The default filter covers all four actions built for this download type;
        // setIntentActionFilters replaces the whole list.
        _intentFilters = new String[] { getStartAction(), getCompleteAction(), getUpdateAction(), getErrorAction() };
    }

    public void setIntentActionFilters(String... action){
        _intentFilters = action;
    }

    protected DownloadReceiverDelegate getDelegate(){
        // Returns null once the delegate has been garbage collected, so callers must check before
        // each use.
        return _delegate == null ? null : _delegate.get();
    }

    public String getStartAction() {
        // Action strings follow "com.pelnenix.<type>.<Event>"; for type "event" the start
        // action is "com.pelnenix.event.DownloadStart".
        return _downloadType != null ? "com.pelnenix." + _downloadType +".DownloadStart" : "com.pelnenix..DownloadStart";
    }

    public String getUpdateAction() {
        // With a null type, the update and complete actions return the start action string.
        return _downloadType != null ? "com.pelnenix." + _downloadType +".DownloadUpdate" : "com.pelnenix..DownloadStart";
    }
    public String getCompleteAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType +".DownloadComplete" : "com.pelnenix..DownloadStart";
    }
    public String getErrorAction() {
        return _downloadType != null ? "com.pelnenix." + _downloadType +".DownloadError" : "com.pelnenix..DownloadError";
    }
    public IntentFilter getIntentFilter() {
        IntentFilter filter = new IntentFilter();
        for (String _intentFilter : _intentFilters) {
            filter.addAction(_intentFilter);
        }
        return filter;
    }
    /**
     * Static variants let senders build matching action names without a receiver instance.
     */
    public static String getStartAction(String downloadType){
        return "com.pelnenix." + downloadType +".DownloadStart";
    }
    public static String getUpdateAction(String downloadType){
        return "com.pelnenix." + downloadType +".DownloadUpdate";
    }
    public static String getCompleteAction(String downloadType){
        return "com.pelnenix." + downloadType +".DownloadComplete";
    }
    public static String getErrorAction(String downloadType){
        return "com.pelnenix." + downloadType +".DownloadError";
    }
    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts without extras, or that arrive after the delegate is gone, are dropped
        // silently.
        if (getDelegate() != null && intent != null && intent.getExtras() != null) {
            JSONObject jsonObject = null;
            // A missing "progress" extra reads as 0.
            int progInt = intent.getExtras().getInt("progress");
            String object = intent.getExtras().getString("downloadJSONObject");
            try {


                if(object != null){
                    jsonObject = JSONObjectInstrumentation.init(object);
                }
                if (intent.getAction() != null) {

                    // Start, complete and update are dispatched only when a JSON payload is
                    // present; error is dispatched only when there is none.
                    if(jsonObject != null){
                        if (intent.getAction().contentEquals(getStartAction())) {
                            getDelegate().onDownloadStart(jsonObject);
                        } else if (intent.getAction().contentEquals(getCompleteAction())) {
                            if (getDelegate() != null) {
                                getDelegate().onDownloadComplete(jsonObject);
                            }
                        } else if (intent.getAction().contentEquals(getUpdateAction())) {
                            getDelegate().onDownloadUpdate(jsonObject, progInt);
                        }
                    } else if(intent.getAction().contentEquals(getErrorAction())){
                        Exception exception = null;
                        // The "exception" extra is passed on only if it is an Exception; any other
                        // value is replaced by null.
                        if(intent.getExtras().get("exception") instanceof Exception ) {
                            exception = (Exception) intent.getExtras().get("exception");

                        }
                        getDelegate().onDownloadError(exception);
                    }
                    else {
                        // This also logs start, complete or update actions whose payload was
                        // missing.
                        CCLogger.warn("DownloadReceiver:onReceive not implemented for action type " + intent.getAction());

                    }
                }
            } catch (JSONException e) {
                //unparseable JSON object
                CCLogger.error("DownloadReceiver:onReceive failed to parse JSON event " + e.getMessage());

            }
        }
    }

    public interface DownloadReceiverDelegate {
        /**
         * Callback method for when the download starts.
         */
        public void onDownloadStart(JSONObject downloadJson) throws JSONException;

        /**
         * Callback method for when the download completes.
         *
         * @param downloadJson The download JSON object received with the broadcast.
         */
        public void onDownloadComplete(JSONObject downloadJson);

        /**
         * Triggered whenever a progress update for the download is received.
         *
         * @param downloadJson The download JSON object received with the broadcast.
         * @param progress The progress received with the broadcast.
         */
        public void onDownloadUpdate(JSONObject downloadJson, int progress) throws JSONException;

        /**
         * Triggered whenever a download error is received.
         *
         * @param exception The exception sent with the broadcast, or null if there is none.
         */
        void onDownloadError(Exception exception);
    }
}
