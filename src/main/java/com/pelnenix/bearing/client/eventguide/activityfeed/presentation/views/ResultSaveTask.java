/*
 * The task's parameter is the raw response body, and its result decides the callback. A HubError
 * returned from the background step is handed to the callback on the main thread. A null result
 * means either that the post was stored or that there was nothing to do. Only a JSON object whose
 * text is parsed here can lead to a store or an error. A missing, non-String, blank or unparsable
 * body ends quietly, with no callback.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the body of a successful like or unlike response off the main thread (execute it with
 * the body as its one parameter). A body holding an "error" key means the server did not take the
 * request: the callback that made it is told through didFinishWithError, so the request is queued
 * again like any failed one. A body that is a feed item (an "id" and an "object") is the server's
 * copy of the post, with its like count, and is stored. Anything else needs nothing stored.
 */
class ResultSaveTask extends AsyncTask<Object, Void, HubError> {

    private static final String TAG = ResultSaveTask.class.getSimpleName();

    private final HttpClientResultCallback callback;

    ResultSaveTask(HttpClientResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected HubError doInBackground(Object... params) {
        // Only the first parameter is read; any extra ones are ignored.
        Object result = params != null && params.length > 0 ? params[0] : null;
        if (!(result instanceof String) || TextUtils.isEmpty(((String) result).trim())) {
            return null;
        }

        JSONObject json;
        try {
            // A body that parses but is not an object, such as a top-level array, also lands in
            // the catch.
            json = JSONObjectInstrumentation.init((String) result);
        } catch (JSONException e) {
            // Not a JSON object, so nothing to store and no error reported in it.
            return null;
        }

        // opt returns JSONObject.NULL for an explicit null, not Java null. So {"error": null}
        // still counts as a refusal, with the message "null".
        Object error = json.opt("error");
        if (error != null) {
            HubError hubError = new HubError();
            hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            hubError.setHubErrorMessage(error.toString());
            return hubError;
        }

        if (json.has("id") && json.has("object")) {
            FeedItem item = new FeedItem(json);
            // A parsed item with an empty oid is dropped instead of stored.
            if (!TextUtils.isEmpty(item.getOid())) {
                item.save();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(HubError hubError) {
        // Logging and the callback run only on the main thread, after the background step has
        // finished.
        if (hubError != null && callback != null) {
            CCLogger.warn(TAG, "onPostExecute", "request refused by the server: " + hubError.getHubErrorMessage());
            callback.didFinishWithError(hubError);
        }
    }
}
