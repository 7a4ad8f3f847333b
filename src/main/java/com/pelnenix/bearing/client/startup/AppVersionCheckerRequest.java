/*
 * Asks a remote endpoint whether the installed build is still supported, and opens a dialog
 * activity when the answer calls for it. checkAppVersion queues a Volley JSON request. Its
 * response listener parses the body into an AppVersionCheckerResponse and starts the dialog for a
 * NOTICE or UNSUPPORTED status. An UNSUPPORTED body is also saved to preferences, so
 * showUnsupportedDialog can later rebuild the same dialog without the network.
 */
package com.pelnenix.bearing.client.startup;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.eventguide.dialog.AppVersionCheckerDialogActivity;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class AppVersionCheckerRequest {

    private static final String TAG = AppVersionCheckerRequest.class.getSimpleName();
    /**
     * Loaded from the string resource on the first call that passes the feature checks, then
     * reused; an empty value means no request is sent.
     */
    private String url;

    public void checkAppVersion() {
        // Nothing is sent while the version_checker feature is off or the app is already marked
        // unsupported.
        if (isAppVersionCheckerEnabled() && !ApplicationDelegate.isAppUnsupported()) {
            url = !TextUtils.isEmpty(url) ? url : ApplicationDelegate.getContext().getString(R.string.app_version_check_url);

            if (!TextUtils.isEmpty(url)) {
                final Request<JSONObject> request = new NetworkQueue.CCJsonObjectRequest(url, null, getOnResponse(), getOnError());
                // Timeout in milliseconds for each attempt; the default Volley retry count and
                // backoff multiplier still apply.
                final int socketTimeout = 8000;
                RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

                request.setRetryPolicy(policy);
                NetworkQueue.getInstance().addToRequestQueue(request);
            }
        }
    }

    public void showUnsupportedDialog() {
        // Reads the body stored by the UNSUPPORTED branch of the response listener, so this
        // replays the last unsupported answer.
        final String unsupportedResponseJson = PreferencesHelper.getAppVersionCheckerUnsupportedResponseJson();
        final AppVersionCheckerResponse appVersionCheckerResponse = new AppVersionCheckerResponse(unsupportedResponseJson);

        // Uses an opaque background, unlike the transparent one used when the dialog follows a
        // live response.
        startDialogActivity(appVersionCheckerResponse, false);
    }

    /**
     * Private methods
     **/

    private Response.Listener<JSONObject> getOnResponse() {
        return new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response that arrives while the app is in the background is dropped, not
                // stored for later.
                if (ApplicationDelegate.isForegrounded()) {
                    AppVersionCheckerResponse appVersionCheckerResponse = new AppVersionCheckerResponse(response);

                    // SUPPORTED, which includes a missing or unknown status, takes no action.
                    switch (appVersionCheckerResponse.getStatus()) {
                        case NOTICE:
                            // A notice is shown only while the preference flag says it has not
                            // been shown yet; this class never sets that flag.
                            if (!PreferencesHelper.getHasShownAppVersionCheckerNoticeDialog()) {
                                startDialogActivity(appVersionCheckerResponse, true);
                            }
                            break;
                        case UNSUPPORTED:
                            // Saved before the dialog starts, so showUnsupportedDialog can later
                            // show the same title, message and link.
                            PreferencesHelper.setAppVersionCheckerUnsupportedResponseJson(!(response instanceof JSONObject) ? response.toString() : JSONObjectInstrumentation.toString(response));
                            startDialogActivity(appVersionCheckerResponse, true);
                            break;
                    }
                }
            }
        };
    }

    private Response.ErrorListener getOnError() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, and no dialog appears.
                CCLogger.error(TAG, "onErrorResponse", "Volley error", error);
            }
        };
    }

    private void startDialogActivity(AppVersionCheckerResponse appVersionCheckerResponse, boolean isTransparentBackground) {
        Intent i = new Intent(ApplicationDelegate.getContext(), AppVersionCheckerDialogActivity.class);
        // Android requires this flag because the activity is started from the application context,
        // not from an activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Passed as a Parcelable, so the dialog receives the four string fields written by
        // writeToParcel.
        i.putExtra("keyJsonResponse", appVersionCheckerResponse);
        i.putExtra("keyTransparentBackground", isTransparentBackground);

        ApplicationDelegate.getContext().startActivity(i);
    }

    private boolean isAppVersionCheckerEnabled() {
        return ApplicationSettings.isFeatureEnabled("version_checker");
    }
}
