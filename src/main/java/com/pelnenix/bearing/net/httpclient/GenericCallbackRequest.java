/*
 * Abstract Volley request that packages the status code, response headers and a subclass-converted
 * body into a GenericCallbackResponse and passes it to the success listener; failures go to the
 * error listener handed to Volley.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

/**
 * Generic wrapper to fire asynchronous volley requests.
 *
 */
public abstract class GenericCallbackRequest<T> extends Request<GenericCallbackResponse<T>> {

    protected Response.Listener<GenericCallbackResponse<T>> listener;

    public GenericCallbackRequest(int method, String url, Response.Listener<GenericCallbackResponse<T>> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    // Override to convert the data
    abstract T convertResponseData(byte[] data);

    /**
     * Volley calls this on its network thread, so convertResponseData runs off the main thread;
     * the cache entry comes from the response's cache headers.
     */
    @Override
    protected Response<GenericCallbackResponse<T>> parseNetworkResponse(NetworkResponse response) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setAll(response.headers);
        GenericCallbackResponse<T> callbackResponse = new GenericCallbackResponse<T>(response.statusCode, httpHeaders, convertResponseData(response.data));
        return Response.success(callbackResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(GenericCallbackResponse<T> response) {
        listener.onResponse(response);
    }
}
