/*
 * Holds the app's single Volley request queue and image loader, and defines request types that
 * share standard headers and a charset rewrite. getInstance builds the queue lazily on first use,
 * backs it with a disk cache and the network stack, and starts its dispatchers.
 * insertStandardHeaders and modifyCharsetWithUtf8Fallback are the shared pieces. Each request
 * subclass fills its header map once at construction and passes every raw response through the
 * charset rewrite before Volley's own parsing.
 */
package com.pelnenix.bearing.net.httpclient;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NetworkQueue {
    private static final String TAG = NetworkQueue.class.getSimpleName();
    private static NetworkQueue mInstance;
    private RequestQueue requestQueue;
    private ImageLoader imageLoader;

    private NetworkQueue() {
        // The disk cache sits in the http subfolder of the app cache directory, so the first
        // getInstance call needs ApplicationDelegate's context to exist already.
        File httpCacheDir = new File(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath() + "/http");
        Cache cache = new DiskBasedCache(httpCacheDir, 1024 * 1024); // 1MB
        // Network requests go through the OkHttp stack.
        Network network = new BasicNetwork(new OkHttpStack());
        requestQueue = new RequestQueue(cache, network);
        // Starting the queue here launches its cache and network dispatcher threads, so requests
        // added later are processed without any further call.
        requestQueue.start();

        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            // LruCache counts each entry as one by default, so this keeps at most 20 bitmaps in
            // memory, keyed by URL.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * Synchronized so that two concurrent first calls cannot build two queues.
     */
    public static synchronized NetworkQueue getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkQueue();
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    // a missing or empty map is replaced by a new mutable one before headers are added
    static Map<String, String> insertStandardHeaders(Map<String, String> headers) {
        if (headers == null || headers.equals(Collections.<String, String>emptyMap())) {
            headers = new HashMap<>();
        }
        // Existing values under these names are overwritten, and the map passed in is changed in
        // place unless it was null or empty.
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        // The access token is read when the headers are built, not when the request is sent.
        headers.put("Access-Token", User.getInstance().getAccessToken());
        String udid = WebServiceClientHelper.getInstance().getDeviceUdid();
        // Udid is left out entirely when unknown rather than being sent as null.
        if(udid != null) {
            headers.put("Udid", udid);
        }
        return headers;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }

    static NetworkResponse modifyCharsetWithUtf8Fallback(NetworkResponse response) {
        // Example: 'application/json' becomes 'application/json; charset=utf-8', and 'text/html;
        // charset=ISO-8859-1' becomes 'text/html; charset=utf-8'. The whole value is lowercased
        // and written back under 'Content-Type' in the response's own header map.
        String contentType = response.headers.get("Content-Type");
        // the header name may arrive lowercased
        if(TextUtils.isEmpty(contentType)) {
            contentType = response.headers.get("Content-Type".toLowerCase());
        }

        // With no Content-Type header at all, the response is returned untouched.
        if(!TextUtils.isEmpty(contentType)) {
            contentType = contentType.toLowerCase();
            // A charset other than ISO-8859-1 is kept as it was, only lowercased.
            if(!contentType.contains("charset")) {
                contentType += "; charset=" + "UTF-8".toLowerCase();
            } else {
                contentType = contentType.replace("ISO-8859-1".toLowerCase(), "UTF-8".toLowerCase());
            }

            response.headers.put("Content-Type", contentType);
        }

        return response;
    }

    /**
     * A request that returns the status, headers and decoded body text as a CallbackResponse
     * instead of parsed JSON.
     */
    public static class CallbackRequest extends JsonRequest<CallbackResponse> {
        private Map<String, String> headers;

        CallbackRequest(int method, String url, String body, Response.Listener<CallbackResponse> listener, Response.ErrorListener errorListener) {

            super(method, url, body, listener, errorListener);

            // Starts from the standard headers, and addDefaultHeaders then adds Accept,
            // Cache-Control and Accept-Language on top.
            headers = NetworkQueue.insertStandardHeaders(null);
            addDefaultHeaders();
        }

        private void addDefaultHeaders() {
            if(headers == null)
                headers = new HashMap<>();

            headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
            headers.put("Udid",  WebServiceClientHelper.getInstance().getDeviceUdid());

            headers.put("Accept", "application/json");
            headers.put("Cache-Control", "no-cache");
            headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
            headers.put("Access-Token", User.getInstance().getAccessToken());
            // Example: a default locale of en_US is sent as Accept-Language 'en-US'.
            Locale defaultLocale = Locale.getDefault();
            if(defaultLocale != null) {
                String defaultLocaleString = defaultLocale.toString();
                if (defaultLocaleString != null) {
                    defaultLocaleString = defaultLocaleString.replaceAll("_", "-");
                    headers.put("Accept-Language", defaultLocaleString);
                }
            }
        }

        @Override
        public Map<String, String> getHeaders() {
            // Returns the live map, so addHeader and addAllHeaders calls made before the request
            // is sent are included.
            return headers;
        }

        public void addHeader(String header, String value) {
            headers.put(header, value);
        }

        public void addAllHeaders(Map<String, String> headersToAdd) {
            headers.putAll(headersToAdd);
        }

        @Override
        protected Response<CallbackResponse> parseNetworkResponse(NetworkResponse response) {

            NetworkResponse modifiedResponse = NetworkQueue.modifyCharsetWithUtf8Fallback(response);

            Response<CallbackResponse> parsedResponse;
            try {
                // Decodes with the charset from the rewritten Content-Type; an unsupported charset
                // name becomes a ParseError for the error listener.
                String jsonString = new String(modifiedResponse.data, HttpHeaderParser.parseCharset(modifiedResponse.headers));
                HttpHeaders headers = new HttpHeaders();
                headers.setAll(modifiedResponse.headers);
                CallbackResponse callbackResponse = new CallbackResponse(modifiedResponse.statusCode, headers, jsonString);
                // Cache metadata is taken from the response headers; whether it is used depends on
                // the request's caching setting.
                parsedResponse = Response.success(callbackResponse, HttpHeaderParser.parseCacheHeaders(modifiedResponse));
            } catch (UnsupportedEncodingException e) {
                parsedResponse = Response.error(new ParseError(e));
            }

            return parsedResponse;
        }
    }

    /**
     * A JSON request that carries the standard headers and the charset rewrite, while the body
     * parsing itself is Volley's.
     */
    public static class CCJsonObjectRequest extends JsonObjectRequest {
        private Map<String, String> headers;
        public CCJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(method, url, jsonRequest, listener, errorListener);

            headers = NetworkQueue.insertStandardHeaders(null);
        }

        /**
         * Without a method argument, Volley picks GET when jsonRequest is null and POST otherwise.
         */
        public CCJsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            super(url, jsonRequest, listener, errorListener);

            headers = NetworkQueue.insertStandardHeaders(null);
        }

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        public void addHeader(String header, String value) {
            headers.put(header, value);
        }

        public void addAllHeaders(Map<String, String> headersToAdd) {
            headers.putAll(headersToAdd);
        }

        @Override
        protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {

            NetworkResponse modifiedResponse = NetworkQueue.modifyCharsetWithUtf8Fallback(response);

            return super.parseNetworkResponse(modifiedResponse);
        }
    }

    /**
     * A string request with the standard headers and the charset rewrite; unlike the other two, it
     * has no way to add headers after construction.
     */
    public static class CCStringRequest extends StringRequest {
        private Map<String, String> headers;

        public CCStringRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
            headers = NetworkQueue.insertStandardHeaders(null);
        }

        /**
         * Uses Volley's default method of GET.
         */
        public CCStringRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {super(url, listener, errorListener); headers = NetworkQueue.insertStandardHeaders(null);}

        @Override
        public Map<String, String> getHeaders() {
            return headers;
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            NetworkResponse modifiedResponse = NetworkQueue.modifyCharsetWithUtf8Fallback(response);
            return super.parseNetworkResponse(modifiedResponse);
        }
    }
}
