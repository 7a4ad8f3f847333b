package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.util.CCLogger;

import java.util.Map;

import org.json.JSONObject;

/**
 * Represents details about an HTTP request that is to be <em>dispatched</em> to an HTTP server, so an
 * HTTP client can perform the request and call the {@link com.pelnenix.bearing.net.httpclient.HttpDispatch.Callback} appropriately.
 *
 */
public abstract class HttpRequest extends HttpDispatch implements HttpRequestDetails {
    private static final String TAG = HttpRequest.class.getSimpleName();
    private final int httpMethod;
    private final String url;
    private final JSONObject body;
    private Map<String, String> headers;
    private JSONObject context;
    private ResponseStrategy responseStrategy;

    /**
     * Headers are stored as given and may be null; request implementations are expected to merge
     * them over the standard headers.
     */
    protected HttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject body, JSONObject context) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.context = context;
        this.responseStrategy = new ResponseStrategy();
    }

    public
    @Override
    int httpMethod() {
        return httpMethod;
    }

    public
    @Override
    String url() {
        return url;
    }


    public
    @Override
    JSONObject body() {
        return body;
    }

    public
    @Override
    JSONObject context() {
        return context;
    }

    public Map<String, String> headers() { return headers; }

        /**
         * A new callback instance is created reflectively for every response, so the callback
         * class needs an accessible no-argument constructor; otherwise the failure is only logged
         * and the callback is never notified.
         */
        protected final void handleSuccess(
            Class<? extends Callback> callbackClass,
            JsonHttpResult result) {
        try {
            final Callback callback = callbackClass.newInstance();
            responseStrategy.handleSuccess(callback, this, result);
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "handleSuccess", "Error accessing callback", e);
        }
    };

    /**
     * Mirrors handleSuccess: one fresh callback instance per error, and instantiation failures are
     * logged rather than thrown.
     */
    protected final void handleError(
            Class<? extends Callback> callbackClass,
            ErrorHttpResult result) {
        try {
            final Callback callback = callbackClass.newInstance();
            responseStrategy.handleError(callback, this, result);
        } catch (InstantiationException | IllegalAccessException e) {
            CCLogger.error(TAG, "handleError", "Error accessing callback", e);
        }
    };

    /**
     * Implement this to wait for a response and return it when it occurs/fails. This is not performed asynchronously.
     *
     * @return the HTTP result wrapped in a convenience result class appropriate for this request based on whether the
     * result was a failure or a success.
     */
    /* package */abstract HttpResult waitForResponse();

    // Passes results on to the callback.
    private static class ResponseStrategy {
        /**
         * Delivers the result on whatever thread calls handleSuccess; no thread switch happens
         * here.
         */
        public void handleSuccess(Callback callback, HttpRequest request, JsonHttpResult result) {
            callback.onComplete(request, result);
        }

        public void handleError(Callback callback, HttpRequest request, ErrorHttpResult result) {
            callback.onError(request, result);
        }
    }
}
