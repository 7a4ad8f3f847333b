/*
 * Sends JSON requests and file downloads through the shared NetworkQueue, reporting results to an
 * HttpClientResultCallback. The constructor fills a header map that every get, post, put and
 * delete call passes to doRequest. doRequest builds the request through CallbackRequestFactory,
 * turns off caching, sets an 8-second single-attempt policy and queues it. getFile takes a
 * separate path with its own headers, cached responses and raw bytes.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.HubError;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CompassAsyncVolleyClient {
    private static final String TAG = CompassAsyncVolleyClient.class.getSimpleName();
    /**
     * Per instance and mutable: addHeader changes the headers sent with every later request from
     * this client.
     */
    Map<String, String> headers = new HashMap<>();

    public CompassAsyncVolleyClient() {
        //Setup Our Basic Headers
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        Locale defaultLocale = Locale.getDefault();
        if (defaultLocale != null) {
            String defaultLocaleString = defaultLocale.toString();
            if (defaultLocaleString != null) {
                // Locale.toString joins parts with underscores, so en_US becomes en-US for the
                // header.
                defaultLocaleString = defaultLocaleString.replaceAll("_","-");
                headers.put("Accept-Language", defaultLocaleString);
            }
        }
        headers.put("Accept-Encoding", "gzip");
    }

    public void addHeader(String key, String value){
        headers.put(key, value);
    }

	public void get(String url, HttpClientResultCallback callback){
		doRequest(Request.Method.GET, url, callback, null, headers);
	}

    /**
     * At every call site shown, the headers argument is the instance map.
     */
    private void doRequest(final int verb, final String url, final HttpClientResultCallback delegate, final org.json.JSONObject postData, Map<String, String>headers){
        NetworkQueue.CallbackRequest request = CallbackRequestFactory.createRequest(verb, url,
                delegate, postData);

        request.addAllHeaders(headers);
        request.setShouldCache(false);
        // 8000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a request that times out
        // fails after one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(
                8000,
                0,
                1.0f));

        NetworkQueue.getInstance().addToRequestQueue(request);
    }

	/**
	 * Sends a POST with no body.
	 */
	public void post(String url, HttpClientResultCallback callback) {
		doRequest(Request.Method.POST, url, callback, null, headers);
	}

    public void post(String url, JSONObject postData, HttpClientResultCallback callback) {
        doRequest(Request.Method.POST, url, callback, postData, headers);
    }

    public void put(String url, JSONObject postData, HttpClientResultCallback callback) {
        doRequest(Request.Method.PUT, url, callback, postData, headers);
    }

    public void delete(String url, HttpClientResultCallback callback) {
        doRequest(Request.Method.DELETE, url, callback, null, headers);
    }

    /**
     * Headers come only from headerParams; none of the constructor's defaults are sent, because
     * getHeaders below returns fileHeaders alone. callback must be non-null, since every listener
     * path calls it without a check.
     */
    public void getFile(String url, Map<String, String> headerParams, final HttpClientResultCallback<byte[]> callback) {
        // The extra headers apply to this request only.
        final Map<String, String> fileHeaders = new HashMap<>();
        if (headerParams != null)
            fileHeaders.putAll(headerParams);

        Response.Listener<GenericCallbackResponse<byte[]>> listener = new Response.Listener<GenericCallbackResponse<byte[]>>() {
            @Override
            public void onResponse(GenericCallbackResponse<byte[]> response) {
                if(response != null){
                    callback.didFinishRequest(response.statusCode, response.headers,
                            response.result);
                }else{
                    // A null response is reported as status 0 with null headers and body, not as
                    // an error.
                    callback.didFinishRequest(0,null,null);
                }
            }
        };

        //Add Error Handling
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.didFinishWithError(HubError.fromException(error));
            }
        };

		GenericCallbackRequest<byte[]> request = new GenericCallbackRequest<byte[]>(Request.Method.GET, url, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() {
                return fileHeaders;
            }

            @Override
            protected byte[] convertResponseData(byte[] bytes) {
                // Bytes pass through unchanged, so the callback receives the raw response body.
                return bytes;
            }
        };

        // Unlike doRequest, downloads may be served from Volley's cache.
        request.setShouldCache(true);
        // didStartRequest fires before queueing, so it always runs before either listener.
        callback.didStartRequest();
        NetworkQueue.getInstance().addToRequestQueue(request);
	}
}
