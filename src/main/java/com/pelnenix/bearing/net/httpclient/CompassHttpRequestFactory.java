package com.pelnenix.bearing.net.httpclient;

import com.pelnenix.bearing.client.global.helper.WebServiceClientHelper;
import com.pelnenix.bearing.client.model.User;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

abstract class CompassHttpRequestFactory {
    /**
     * Creates an HttpRequest with pre-determined headers based on the associated parameters.
     * 
     * @param httpMethod An integer representation of the HTTP method to be used (e.g., Request.Method.GET)
     * @param url The URL to be used as the request endpoint
     * @param headers The request headers
     * @param body The request body as needed
     * @param context The HttpRequest context field as needed to support creation of various sub-classes.
     */
    protected abstract HttpRequest factory(int httpMethod, String url, Map<String,String> headers, JSONObject body, JSONObject context);
    
    /**
     * Builds the headers again on every call, so the access token and locale reflect their values
     * at the time of the request.
     */
    HttpRequest createRequest(int httpMethod, String url, JSONObject body, JSONObject context) {
        HashMap<String, String> headers = new HashMap<String, String>();
        
        headers.put("User-Agent", WebServiceClientHelper.getInstance().userAgent());
        headers.put("Udid", WebServiceClientHelper.getInstance().getDeviceUdid());
        headers.put("Accept", "application/json");
        headers.put("Cache-Control", "no-cache");
        headers.put("PelneNix-Release", HttpHeaders.PELNENIX_RELEASE_VALUE);
        // The access token is read from the current user on each request.
        headers.put("Access-Token", User.getInstance().getAccessToken());

        // Send the default locale as a hyphenated Accept-Language tag.
        Locale locale = Locale.getDefault();
        if (locale != null) {
            // Locale.toString uses underscores, so en_US is sent as en-US.
            String language = locale.toString();
            if (language != null) {
                language = language.replaceAll("_", "-");
                headers.put("Accept-Language", language);
            }
        }

        headers.put("Accept-Encoding", "gzip");
        
        return this.factory(httpMethod, url, headers, body, context);
    }
    
    HttpRequest createRequest(HttpRequestDetails details) {
        return this.createRequest(details.httpMethod(), details.url(), details.body(), details.context());
    }
    
 }
