/*
 * Builds HttpRequest objects that run over the shared Volley queue and turns Volley outcomes into
 * a JsonHttpResult or an ErrorHttpResult. VolleyHttpRequest offers two paths. dispatch adds the
 * request with listeners that hand results to a freshly created callback, while waitForResponse
 * blocks on a RequestFuture and returns the result directly. Both send a VolleyRequest, whose
 * parser turns the response body into JSON, and both route failures through processVolleyError,
 * which fills in a HubError code, message, headers and exception.
 */
package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates requests that are performed through Volley.
 *
 */
/* package */final class VolleyHttpRequestFactory extends CompassHttpRequestFactory {
    private static final String TAG = VolleyHttpRequestFactory.class.getSimpleName();

    @Override
    public HttpRequest factory(int httpMethod, String url, Map<String, String> headers, JSONObject data, JSONObject context) {
        return new VolleyHttpRequest(httpMethod, url, headers, data, context);
    }

    // Custom Volley request wrapping dispatcher.
    private static class VolleyRequest extends JsonRequest<HttpResult> {
        private Map<String, String> headers;

        public VolleyRequest(
                int httpMethod,
                String url,
                String data,
                Response.Listener<HttpResult> listener,
                Response.ErrorListener errorListener) {

            super(httpMethod, url, data, listener, errorListener);

            headers = NetworkQueue.insertStandardHeaders(null);
        }

        /**
         * Applied after the standard headers, so a caller's header with the same name replaces the
         * standard value.
         */
        public void addHeaders(Map<String, String> newHeaders) {
            if(headers == null) {
                headers = new HashMap<>(newHeaders);
            } else {
                headers.putAll(newHeaders);
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<HttpResult> parseNetworkResponse(NetworkResponse response) {

            NetworkResponse modifiedResponse = NetworkQueue.modifyCharsetWithUtf8Fallback(response);

            try {
                byte[] data = modifiedResponse.data;
                String charsetName = HttpHeaderParser.parseCharset(modifiedResponse.headers);
                String stringData = new String(data, charsetName);
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(modifiedResponse.headers);
                JSONObject jsonData = null;

                // An empty body is still a success: the result carries the status with a null json
                // field.
                if (!TextUtils.isEmpty(stringData)) {
                    jsonData = JSONObjectInstrumentation.init(stringData);
                }

                int statusCode = modifiedResponse.statusCode;
                HttpResult result = new JsonHttpResult(jsonData, statusCode);

                return Response.success(result, HttpHeaderParser.parseCacheHeaders(modifiedResponse));
            } catch (JSONException | UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    private static class VolleyHttpRequest extends HttpRequest {

        /* package */VolleyHttpRequest(int httpMethod, String url, Map<String, String> headers, JSONObject data, JSONObject context) {
            super(httpMethod, url, headers, data, context);
        }

        private void addRequest(Response.Listener<HttpResult> successListener, Response.ErrorListener errorListener) {

            JSONObject data = body();
            VolleyRequest request = new VolleyRequest(
                    httpMethod(),
                    url(),
                    useableBody(data),
                    successListener,
                    errorListener);

            request.addHeaders(headers());
            // Responses are not cached, and the policy below sets an 8,000 ms timeout, zero
            // retries and a backoff multiplier of 1.
            request.setShouldCache(false);
            // Just address timeout, not retry
            request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1 ));
            NetworkQueue.getInstance().addToRequestQueue(request);
        }

        private String useableBody(JSONObject body) {

            String useableBody = "";
            // GET and DELETE always send an empty body, as does a null body, whatever data the
            // request holds.
            if (body != null && httpMethod() != Request.Method.GET && httpMethod() != Request.Method.DELETE) {
                if (body instanceof JSONObject) {
                    useableBody = JSONObjectInstrumentation.toString(body);
                } else {
                    useableBody = body.toString();
                }
            }

            return useableBody;
        }

        @Override
        public HttpResult waitForResponse() {

            // The future serves as both listener and error listener, so Volley's outcome completes
            // it either way.
            RequestFuture<HttpResult> future = RequestFuture.newFuture();
            this.addRequest(future, future);

            HttpResult result = null;

            try {
                // Waits 1 ms longer than the request's 8,000 ms timeout, so Volley's own
                // TimeoutError normally arrives first through ExecutionException. The calling
                // thread stays blocked throughout, as the retry task's timer thread does.
                result = future.get(8001L, TimeUnit.MILLISECONDS);
                // A null result becomes an ERROR_PROCESSING_ITEM error with status 0.
                if(result == null) {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                    result = new ErrorHttpResult(hubError, 0);
                }
            } catch (TimeoutException e) {

                // the wait ran out; report it as a Volley timeout
                TimeoutError volleyTimeoutError = new TimeoutError();
                // With no response attached, processVolleyError classifies this as
                // NETWORK_REQUEST_TIMEOUT with status 500.
                volleyTimeoutError.initCause(e);
                result = this.processVolleyError(volleyTimeoutError);

            } catch (InterruptedException | ExecutionException e) {

                Throwable maybeVolleyError = e;
                // Walks the cause chain until it reaches a VolleyError or runs out; RequestFuture
                // normally wraps the VolleyError directly in the ExecutionException.
                while(maybeVolleyError.getCause() != null && !(maybeVolleyError instanceof VolleyError)) {
                    maybeVolleyError = maybeVolleyError.getCause();
                }

                VolleyError volleyError;
                if(maybeVolleyError instanceof VolleyError) {
                    volleyError = (VolleyError)maybeVolleyError;
                } else {
                    // When the chain holds no VolleyError, as with an interrupt, the original
                    // exception is wrapped so it still maps to status 500.
                    volleyError = new VolleyError(e);
                }

                result = this.processVolleyError(volleyError);
            }

            return result;
        }

        private ErrorHttpResult processVolleyError(VolleyError e) {
            // The status stays 500 unless Volley captured a network response, which does not
            // happen for offline or timeout errors.
            int statusCode = 500;
            HubError hubError = new HubError();
            String responseString = null;

            if(e.networkResponse != null) {
                statusCode = e.networkResponse.statusCode;
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(e.networkResponse.headers);
                hubError.setHeaders(headers);
                if (e.networkResponse.data != null) {
                    responseString = new String(e.networkResponse.data);
                }
            }

            // The timeout and offline checks come before the status mapping, so they win even when
            // a response status exists.
            if(e.getCause() instanceof TimeoutException || e instanceof TimeoutError)  {
                hubError.setStatusCode(HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT);
            } else if(e instanceof NoConnectionError) {
                hubError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
            } else {

                // Map the HTTP status to a HubErrorCode; only a few statuses get their own code
                HubError.HubErrorCode hubErrorCodeFromStatus;
                // Example: 404 and 500 both map to ERROR_PROCESSING_ITEM, while the HTTP status
                // itself is still returned on the ErrorHttpResult.
                switch(statusCode) {
                    case 408: {
                        hubErrorCodeFromStatus = HubError.HubErrorCode.NETWORK_REQUEST_TIMEOUT;
                    }
                    break;

                    case 401: {
                        hubErrorCodeFromStatus = HubError.HubErrorCode.UNAUTHORIZED_REQUEST;
                        break;
                    }

                    case 504: {
                        hubErrorCodeFromStatus = HubError.HubErrorCode.GATEWAY_TIMEOUT;
                    }
                    break;

                    default: {
                        hubErrorCodeFromStatus = HubError.HubErrorCode.ERROR_PROCESSING_ITEM;
                    }
                }

                hubError.setStatusCode(hubErrorCodeFromStatus);
            }

            // The raw response body is preferred as the message; with no body, the exception's
            // localized message is used.
            if(TextUtils.isEmpty(responseString)) {
                hubError.setHubErrorMessage(e.getLocalizedMessage());
            } else {
                hubError.setHubErrorMessage(responseString);
            }

            hubError.setException(e);
            return new ErrorHttpResult(hubError, statusCode);
        }

        @Override
        public void dispatch(Class<? extends Callback> callbackClass) {

            // A null class falls back to the base Callback class, which handleSuccess and
            // handleError then instantiate reflectively.
            final Class<? extends Callback> finalCallbackClass = (callbackClass == null) ? Callback.class : callbackClass;

            this.addRequest(
                    new Response.Listener<HttpResult>() {
                        @Override
                        public void onResponse(HttpResult response) {
                            // The cast holds because VolleyRequest's parser only produces
                            // JsonHttpResult successes. Listeners run on Volley's delivery thread,
                            // which is the main thread for a default RequestQueue.
                            VolleyHttpRequest.this.handleSuccess(finalCallbackClass, (JsonHttpResult)response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            ErrorHttpResult httpError = VolleyHttpRequest.this.processVolleyError(error);
                            VolleyHttpRequest.this.handleError(finalCallbackClass, httpError);
                        }
                    });
        }
    }
}
