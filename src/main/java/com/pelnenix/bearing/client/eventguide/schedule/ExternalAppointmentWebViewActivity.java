package com.pelnenix.bearing.client.eventguide.schedule;

import android.os.Bundle;
import android.text.TextUtils;

import com.pelnenix.bearing.client.global.controller.BaseWebViewActivity;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ExternalAppointmentWebViewActivity extends BaseWebViewActivity {
    private static final String TAG = ExternalAppointmentWebViewActivity.class.getSimpleName();

    @Override
    protected void onStartup(final Bundle bundle) {
        Event event = bundle.getParcelable("com.pelnenix.activeEvent");
        // Without an event oid no request is made and nothing is loaded.
        if (event != null && !TextUtils.isEmpty(event.getOid())) {
            final String sessionOid = bundle.getString("oid");

            CompassUriBuilder compassBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EXTERNAL_APPOINTMENT);
            // With no session oid the path ends in external_form alone; otherwise the session oid
            // comes before external_form.
            if (TextUtils.isEmpty(sessionOid)) {
                compassBuilder.appendPath("external_form");
            } else {
                compassBuilder.appendPath(sessionOid).appendPath("external_form");
            }
            // shouldInterceptUrl matches these three links by their prefix and suffix, so any
            // change here must be made there too.
            compassBuilder.appendQueryParameter("successUrl", "nx://done/succeeded")
                    .appendQueryParameter("failureUrl", "nx://done/failed")
                    .appendQueryParameter("cancelUrl", "nx://done/cancelled");

            startProgress();
            CompassHttpClient.getInstance()
                    .get(compassBuilder.toString(), new HttpClientResultCallback<String>() {
                        @Override
                        public void didStartRequest() {

                        }

                        @Override
                        public void didFinishRequest(final int statusCode,
                                                     final HttpHeaders httpHeaders, final String body) {
                            // Progress is ended in both finish callbacks before any result
                            // handling, so it stops whether the load works or fails.
                            finishProgress();
                            if (statusCode == HttpURLConnection.HTTP_OK) {
                                try {
                                    // Expects a shape like {"url": ..., "body": {...}}; each body
                                    // entry becomes key=value, with only the value encoded in the
                                    // default charset, joined by &. For example, {"a":"x
                                    // y","b":"1"} gives a=x+y&b=1, in the order the keys iterator
                                    // returns.
                                    JSONObject paymentJson = new JSONObject(body);
                                    String postUrl = paymentJson.getString("url");

                                    JSONObject postBodyParam = paymentJson.getJSONObject("body");
                                    Iterator<String> iter = postBodyParam.keys();
                                    List<String> postBody = new ArrayList<String>();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        String val = postBodyParam.getString(key);
                                        postBody.add(key + "=" + URLEncoder.encode(val, Charset.defaultCharset().name()));
                                    }
                                    String requestBody = TextUtils.join("&", postBody);
                                    // The joined body is turned into bytes with the platform
                                    // default charset.
                                    getWebView().postUrl(postUrl, requestBody.getBytes());

                                } catch (JSONException | UnsupportedEncodingException e) {
                                    CCLogger.error(TAG, "onStartup", "Error forming post body", e);
                                    showError();
                                }
                            } else {
                                showError();
                            }
                        }

                        @Override
                        public void didFinishWithError(final HubError hubError) {
                            finishProgress();
                            showError();
                        }
                    });
        }
    }

    /**
     * Every failure path leaves the screen as a back press would, without setting a result here.
     */
    private void showError() {
        onBackPressed();
    }

    @Override
    public boolean shouldInterceptUrl(final String url) {
        boolean shouldIntercept = false;
        if (url.startsWith("nx://done/")) {
            if (url.endsWith("succeeded")) {
                shouldIntercept = true;
                setResult(RESULT_OK);
                finish();
            } else if (url.endsWith("cancelled")) {
                shouldIntercept = true;
                setResult(RESULT_CANCELED);
                finish();
            } else if (url.endsWith("failed")) {
                shouldIntercept = true;
                // Failure uses RESULT_FIRST_USER so the caller can tell it apart from a cancel,
                // which gives RESULT_CANCELED.
                setResult(RESULT_FIRST_USER);
                finish();
            }
        }
        return shouldIntercept;
    }
}
