/*
 * Gives callers one entry point for HTTP work, backed by three collaborators created in the
 * instance initializer: a request factory that builds HttpRequest objects with common headers, a
 * Volley-based async client used by the deprecated callback methods, and a Volley-based sync
 * client that blocks until it has a CompassHttpResult. get and delete turn non-empty JSON data
 * into query parameters before handing it to the factory, while post passes the data on unchanged.
 * Image uploads bypass Volley and go through a new OkHttp client that sends multipart form data.
 * Exceptions thrown while starting an async call are mapped to a HubError by parseError and
 * reported through the same callback that would receive success. A lazily created shared instance,
 * cleared by reinitialize, also serves recreateRequest for retries.
 */
package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.okhttp2.OkHttp2Instrumentation;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CompassHttpClient {

    /**
     * Used by getInstance; the instance initializer below still creates all three clients, but no
     * default headers are added.
     */
    protected CompassHttpClient() {

    }

    /**
     * Blocking client behind the deprecated synchronous* methods; assigned once in the instance
     * initializer.
     */
    private final CompassSyncVolleyClient syncHttpClient;

    /**
     * Double-checked lazy creation with the no-argument constructor, so the shared instance never
     * gets default headers from an HttpHeaders argument.
     */
    public static CompassHttpClient getInstance() {
        if (instance == null) {
            synchronized (CompassHttpClient.class) {
                if (instance == null) {
                    instance = new CompassHttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new one with new clients;
     * the sync client's headers, for example, are then computed again from the current user agent
     * and locale.
     */
    public static void reinitialize() {
        instance = null;
    }

    /**
     * The query string is built only when parameters has at least one key, and the same parameters
     * object is still passed to the factory as the body.
     */
    public HttpRequest get(String url, JSONObject parameters, JSONObject context) {
        String getUrl = url;
        if (parameters != null && parameters.length() > 0) {
            getUrl = convertDataToParams(url, parameters);
        }

        return requestFactory.createRequest(0, getUrl, parameters, context);
    }

    /**
     * Unlike get and delete, the data is not moved into the URL and goes to the factory only as
     * the body.
     */
    public HttpRequest post(String url, JSONObject postData, JSONObject context) {
        return requestFactory.createRequest(1, url, postData, context);
    }

    /**
     * Same URL handling as get: non-empty postData is appended as query parameters and is also
     * passed on as the body.
     */
    public HttpRequest delete(String url, JSONObject postData, JSONObject context) {
        String getUrl = url;
        if (postData != null && postData.length() > 0) {
            getUrl = convertDataToParams(url, postData);
        }

        return requestFactory.createRequest(3, getUrl, postData, context);
    }

    /**
     * Convert json post data to query parameters
     *
     * @param uri
     * @param postData
     */
    private String convertDataToParams(String uri, JSONObject postData) {
        // Each string value becomes one parameter and each JSONArray value one parameter per
        // element, so {"tag":["a","b"],"id":"7"} adds tag=a, tag=b and id=7 in the order given by
        // names(). Callers check length() > 0 first, which matters because names() returns null
        // for an empty object.
        CompassUriBuilder uriBuilder = new CompassUriBuilder(uri);
        JSONArray keys = postData.names();
        for (int i = 0; i < keys.length(); i++) {
            try {
                String key = keys.getString(i);
                Object value = postData.get(key);

                if (value instanceof JSONArray) {
                    JSONArray values = (JSONArray) value;
                    for (int j = 0; j < values.length(); j++) {
                        String v = values.getString(j);
                        uriBuilder.appendQueryParameter(key, v);
                    }
                } else if (value instanceof String) {
                    uriBuilder.appendQueryParameter(key, (String) value);
                } else {
                    // Numbers, booleans, nested objects and JSONObject.NULL end up here; the catch
                    // below logs and skips only that key, and the loop carries on with the
                    // remaining keys.
                    throw new JSONException("Unexpected param " + value);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "delete", "Error formatting data as query params", e);
            }
        }
        return uriBuilder.toString();
    }

    /**
     * Each synchronous method blocks the calling thread until the sync client's send returns; a
     * null return means no sync client was available, after a warning is logged.
     */
    @Deprecated
    public CompassHttpResult synchronousGet(String url) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.getWithResult(url);
    }

    @Deprecated
    public CompassHttpResult synchronousPut(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPut", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.putWithResult(url, data);
    }

    @Deprecated
    public CompassHttpResult synchronousPost(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousPost", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.postWithResult(url, data);
    }

    @Deprecated
    public CompassHttpResult synchronousDelete(String url, JSONObject data) {
        if (syncHttpClient == null) {
            CCLogger.warn(TAG, "synchronousGet", "synchronous client not initialized");
            return null;
        }
        return syncHttpClient.deleteWithResult(url, data);
    }

    private static final String TAG = CompassHttpClient.class.getSimpleName();

    /**
     * The deprecated callback methods delegate to the async client; the catch only sees exceptions
     * thrown while starting the request, which are logged, mapped by parseError and delivered
     * through listener.didFinishWithError on the calling thread.
     */
    @Deprecated
    public void get(String url, final HttpClientResultCallback listener) {
        try {
            compassAsyncVolleyClient.get(url, listener);
        } catch (Exception e) {
            String error = String.format("Error making HTTP GET request. url = %s, callback = %s. Error message = %s",
                    url, listener, e.getLocalizedMessage());
            CCLogger.error(TAG, "get", error, e);
            listener.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, final HttpClientResultCallback listener) {
        try {
            compassAsyncVolleyClient.post(url, listener);
        } catch (Exception e) {
            String error = String.format("Error url = %s, callback = %s. Error message = %s", url, listener,
                    e.getLocalizedMessage());
            CCLogger.error(TAG, "post", error, e);
            listener.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void post(String url, JSONObject postData, HttpClientResultCallback listener) {
        try {
            compassAsyncVolleyClient.post(url, postData, listener);
        } catch (Exception e) {
            String error = String.format("Error url = %s, postData = %s, callback = %s. Error message = %s", url,
                    postData, listener, e.getLocalizedMessage());
            CCLogger.error(TAG, "post", error, e);
            listener.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void put(String url, JSONObject postData, HttpClientResultCallback listener) {
        try {
            compassAsyncVolleyClient.put(url, postData, listener);
        } catch (Exception e) {
            String error = String.format("Error url = %s, putData = %s, callback = %s. Error message = %s", url,
                    postData, listener, e.getLocalizedMessage());
            CCLogger.error(TAG, "put", error, e);
            listener.didFinishWithError(parseError(e));
        }
    }

    @Deprecated
    public void delete(String url, HttpClientResultCallback listener) {
        try {
            compassAsyncVolleyClient.delete(url, listener);
        } catch (Exception e) {
            String error = String.format("Error url = %s, callback = %s. Error message = %s", url, listener,
                    e.getLocalizedMessage());
            CCLogger.error(TAG, "delete", error, e);
            listener.didFinishWithError(parseError(e));
        }
    }

    /**
     * Shared instance for getInstance and recreateRequest; null until first requested or after
     * reinitialize.
     */
    private static CompassHttpClient instance = null;

    private final CompassAsyncVolleyClient compassAsyncVolleyClient;

    /**
     * Adds the common headers to every request built by get, post, delete and recreateRequest.
     */
    private final CompassHttpRequestFactory requestFactory;

    /**
     * Calls this() first so the instance initializer has created both Volley clients before the
     * first value of each header is copied into the async client and into the sync client's header
     * map; a null argument leaves only the clients' own defaults.
     */
    public CompassHttpClient(HttpHeaders defaultHeaders) {
        this();

        if (defaultHeaders != null) {
            for (String header : defaultHeaders.keySet()) {
                compassAsyncVolleyClient.addHeader(header, defaultHeaders.getFirst(header));
                syncHttpClient.headers.put(header, defaultHeaders.getFirst(header));
            }
        }
    }

    {
        // Runs for both constructors (through this() in the public one), so the three final fields
        // are set before any constructor body uses them.
        syncHttpClient = new CompassSyncVolleyClient();
        compassAsyncVolleyClient = new CompassAsyncVolleyClient();
        requestFactory = new VolleyHttpRequestFactory();
    }

    /**
     * Sends jpegData as a multipart form POST and reports the outcome asynchronously through
     * callback. A "params" object in jsonObject decides the layout: with it, each params entry
     * becomes a text field and the image part is named file with the filename from params' key
     * value; without it, the part is named data with filename profile.png.
     */
    public void uploadJpeg(String url, byte[] jpegData, JSONObject jsonObject,
            final HttpClientResultCallback callback) {
        // Construct a new server request
        Request request;
        MediaType mediaType = MediaType.parse("application/octet-stream");

        JSONObject params = null;
        if (jsonObject != null)
            params = jsonObject.optJSONObject("params");

        String aParamName = params == null ? "data" : "file";

        // Adjust body builder based on whether or not there are upload params.
        MultipartBuilder bodyBuilder = new MultipartBuilder();
        bodyBuilder.type(MultipartBuilder.FORM);

        // Add fixed image parameters
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Entries whose value can't be read as a string, or that the builder rejects
                    // with IllegalArgumentException, are left out of the form instead of aborting
                    // the upload.
                    bodyBuilder.addFormDataPart(key, params.getString(key));
                } catch (JSONException ex) {
                    // Ignore
                } catch (IllegalArgumentException ex) {
                    // Ignore
                }
            }
        }

        // Add the actual image data, named by the upload params if present.
        if (params != null) {
            // optString gives an empty filename when params has no key entry.
            bodyBuilder.addFormDataPart(aParamName, params.optString("key"),
                    RequestBody.create(mediaType, jpegData));
        }
        else {
            bodyBuilder.addFormDataPart(aParamName, "profile.png", RequestBody.create(mediaType, jpegData));
        }

        RequestBody postBody = bodyBuilder.build();
        // Headers are set directly here rather than through the request factory, so uploads carry
        // no Udid, Access-Token or Accept-Language headers.
        Request.Builder builder = new Request.Builder().url(url)
                .post(postBody)
                .addHeader("Accept-Encoding", "gzip")
                .addHeader("User-Agent", WebServiceClientHelper.getInstance().userAgent())
                .addHeader("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);

        final Call call;
        // builder is declared as Request.Builder, so the instrumented build path in the else
        // branch is the one taken.
        if (!(builder instanceof Request.Builder)) {
            request = builder.build();
        } else {
            request = OkHttp2Instrumentation.build(builder);
        }

        // A new OkHttpClient is built for each upload, with 15-second connect and read timeouts
        // that are separate from the Volley clients' settings.
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(15000, TimeUnit.MILLISECONDS);
        client.setReadTimeout(15000, TimeUnit.MILLISECONDS);

        // As with the build step, the instrumented newCall in the else branch is the one used.
        if (!(client instanceof OkHttpClient)) {
            call = client.newCall(request);
        } else {
            call = OkHttp2Instrumentation.newCall(client, request);
        }
        // OkHttp runs these callbacks on its own background thread, not on the thread that called
        // uploadJpeg.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                HubError hubError = new HubError();
                // A SocketTimeoutException, e.g. after 15 seconds without connecting or reading,
                // becomes IMAGE_UPLOAD_TIMEOUT, which HttpDispatch.Callback.shouldRetry treats as
                // retryable; any other IOException becomes GENERIC_EXCEPTION.
                if (e instanceof SocketTimeoutException) {
                    hubError.setStatusCode(HubError.HubErrorCode.IMAGE_UPLOAD_TIMEOUT);
                } else {
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                }
                hubError.setHubErrorMessage(e.getLocalizedMessage());
                callback.didFinishWithError(hubError);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                try {
                    // Every HTTP status, including 4xx and 5xx, reaches didFinishRequest; only a
                    // failure to read the body is reported as an error.
                    String responseJsonString = response.body().string();
                    Map<String, List<String>> multimap = response.headers().toMultimap();
                    HttpHeaders httpHeaders = new HttpHeaders();
                    // HttpHeaders keeps one value per name: the first value of each header, or an
                    // empty string when its list is empty.
                    for(String name : multimap.keySet()) {
                        String value = "";
                        List<String> vals = multimap.get(name);
                        if(vals != null && vals.size() >  0) {
                            value = vals.get(0);
                        }

                        httpHeaders.set(name, value);
                    }
                    CallbackResponse callbackResponse = new CallbackResponse(response.code(), httpHeaders, responseJsonString);
                    callback.didFinishRequest(response.code(), httpHeaders, callbackResponse);
                } catch (IOException e) {
                    HubError hubError = new HubError();
                    hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                    hubError.setHubErrorMessage(e.getLocalizedMessage());
                    callback.didFinishWithError(hubError);
                }
            }
        });
    }

    /**
     * Returns null for a null throwable. UnknownHostException, SocketException and
     * SocketTimeoutException are all IOException subclasses, so every IOException ends up as
     * CONNECT_EXCEPTION; anything else, e.g. a RuntimeException, becomes GENERIC_EXCEPTION.
     */
    private static HubError parseError(Throwable throwable) {
        HubError hubError = null;
        if (throwable != null) {
            hubError = new HubError();
            if (throwable instanceof UnknownHostException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (throwable instanceof SocketException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (throwable instanceof SocketTimeoutException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else if (throwable instanceof IOException) {
                hubError.setStatusCode(HubError.HubErrorCode.CONNECT_EXCEPTION);
            } else {
                hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
            }
        }
        return hubError;
    }

    /**
     * Passes the per-call headers and the byte[] callback straight to the async client; unlike the
     * deprecated methods, exceptions thrown while starting the request are not caught here.
     */
    public void getFileAsync(String url, Map<String, String> headers, final HttpClientResultCallback<byte[]> listener) {
        compassAsyncVolleyClient.getFile(url, headers, listener);
    }

    /**
     * Prepares an HttpRequest from the given HttpRequestDetails, e.g. for the purposes of a retry.
     * 
     * @param requestDetails The HttpRequestDetails whose method, url, body and context are used for the new request.
     * @return An HttpRequest built by the shared instance's request factory.
     */
    public static HttpRequest recreateRequest(final HttpRequestDetails requestDetails) {
        // Goes through the shared instance's factory, so headers are rebuilt at retry time,
        // picking up for example the current access token and locale rather than those of the
        // first attempt.
        HttpRequest recreatedRequest = getInstance().requestFactory.createRequest(requestDetails);
        return recreatedRequest;
    }
}
