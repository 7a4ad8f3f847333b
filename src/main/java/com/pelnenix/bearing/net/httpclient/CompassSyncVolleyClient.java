/*
 * Performs blocking HTTP calls over Volley for the deprecated synchronous methods of
 * CompassHttpClient. Each verb method funnels into send, which queues a request on the shared
 * NetworkQueue, waits on a RequestFuture and turns either the response or the failure into a
 * CompassHttpResult. A header map built once in the constructor, and extendable by
 * CompassHttpClient, is attached to every request.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.net.response.Result;
import com.pelnenix.net.response.ResultException;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public class CompassSyncVolleyClient {
    /**
     * Request timeout in milliseconds.
     */
    private static final int TIMEOUT = 8000;

    private static final String TAG = CompassSyncVolleyClient.class.getSimpleName();

    /**
     * Package-visible so CompassHttpClient can add default headers after construction; the same
     * map is attached to every request this client sends.
     */
    Map<String, String> headers = new HashMap<String, String>();

    /**
     * Header values are captured once here, so a later change of default locale or user agent is
     * seen only by a newly built client; unlike the request factory, no Access-Token header is
     * set. For Locale.US, toString gives en_US and the header becomes en-US.
     */
    public CompassSyncVolleyClient() {
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        // Send the default locale as a hyphenated Accept-Language tag.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            String language = locale.toString();
            if (language != null) {
                language = language.replaceAll("_", "-");
                headers.put("Accept-Language", language);
            }
        }

        headers.put("Accept-Encoding", "gzip");
    }

    CompassHttpResult getWithResult(String url) {
        return send(Request.Method.GET, url, null, "application/json");
    }

    CompassHttpResult putWithResult(String url, JSONObject data) {
        return send(Request.Method.PUT, url, data, "application/json");
    }

    CompassHttpResult postWithResult(String url, JSONObject data) {
        return send(Request.Method.POST, url, data, "application/json");
    }

    CompassHttpResult deleteWithResult(String url, JSONObject data) {
        return send(Request.Method.DELETE, url, data, "application/json");
    }

    protected CompassHttpResult send(int requestMethod, String url, JSONObject data, String mediaType) {
        Result result = null;
        HubError hubError = null;
        // Reported unchanged for a successful response and for the TimeoutException branch; only
        // the failure branch below replaces it.
        int statusCode = 200;
        RequestFuture<CallbackResponse> future = RequestFuture.newFuture();
        // A null data sends an empty body string; otherwise the JSON object is serialized through
        // JSONObjectInstrumentation.
        NetworkQueue.CallbackRequest request = new NetworkQueue.CallbackRequest(requestMethod, url, (data != null ? (data instanceof JSONObject ? JSONObjectInstrumentation.toString(data) : data.toString()) : ""), future, future);
        HttpHeaders httpHeaders = null;

        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // One attempt only: a timeout of TIMEOUT (8000 ms), zero retries and a backoff multiplier
        // of 1.
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT, 0, 1f));
        NetworkQueue.getInstance().addToRequestQueue(request);

        try {
            // Waits one millisecond longer than the Volley timeout, so Volley's own timeout has
            // the chance to arrive through the future as an ExecutionException before this wait
            // gives up.
            CallbackResponse networkResponse = future.get(TIMEOUT + 1, TimeUnit.MILLISECONDS);
            if (networkResponse == null) {
                // Routed to the catch below, where, with no network response attached, the status
                // becomes 500.
                throw new ResultException();
            } else {
                httpHeaders = networkResponse.headers;
                if (networkResponse.result != null) {
                    String responseString = networkResponse.result.toString();
                    // result stays null when the response carries no content.
                    result = Result.fromContent(responseString, mediaType);
                }

            }
        } catch (TimeoutException e) {
            // Raised when the future wait itself runs out; classified as NETWORK_REQUEST_TIMEOUT
            // without checking connectivity.
            hubError = new HubError();
            hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            VolleyError volleyError = new VolleyError(e);
            hubError.setException(volleyError);
            hubError.setHubErrorMessage(volleyError.getLocalizedMessage());
        } catch (InterruptedException | ExecutionException | ResultException e) {
            /* Unwrap the VolleyError from the cause hierarchy if possible, since it may be
               wrapped deeper than the caught exception itself.
             */
            VolleyError volleyError;
            Throwable throwable =  e;
            // Walks the cause chain until a VolleyError is found or the chain ends, e.g. an
            // ExecutionException caused by a TimeoutError yields the TimeoutError; if none is
            // found the caught exception is wrapped in a new VolleyError.
            while (throwable.getCause() != null && !(throwable instanceof VolleyError)) {
                throwable = throwable.getCause();
            }
            if (throwable instanceof VolleyError) {
                volleyError = (VolleyError) throwable;
            } else {
                volleyError = new VolleyError(e);
            }

            // The server's status is used only when a network response with body data is present;
            // otherwise 500 is reported.
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                statusCode = volleyError.networkResponse.statusCode;
            } else {
                statusCode = 500;
            }

            hubError = new HubError();

            // Checks run in order, so a timeout, a missing connection or an offline device wins
            // over the status code: an online device getting 504 yields GATEWAY_TIMEOUT, 408
            // yields NETWORK_REQUEST_TIMEOUT, and for example 404 or the default 500 yields
            // ERROR_PROCESSING_ITEM.
            if (volleyError.getCause() instanceof TimeoutException || volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError || (!NetworkAvailabilityCheck.isOnline())) {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if (statusCode == 504) {
                hubError.setStatusCode(HubError.HubErrorCode.GATEWAY_TIMEOUT);
            } else if (statusCode == 408) {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else {
                hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
            }
            hubError.setHubErrorMessage(volleyError.getLocalizedMessage());
            hubError.setException(volleyError);
        }

        // Gives callers a non-null header object, empty on failure or when the response had none.
        if(httpHeaders == null) {
            httpHeaders = new HttpHeaders();
        }

        CompassHttpResult httpResult = new CompassHttpResult(result, statusCode, hubError, httpHeaders);

        return httpResult;
    }

}
