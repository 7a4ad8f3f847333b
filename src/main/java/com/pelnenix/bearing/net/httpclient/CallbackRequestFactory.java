/*
 * Builds a NetworkQueue.CallbackRequest whose Volley listeners report back through an
 * HttpClientResultCallback. Successful responses pass status, headers and result straight through.
 * Failures are turned into a HubError, with a code chosen from the HTTP status or the error type.
 */
package com.pelnenix.bearing.net.httpclient;

import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.pelnenix.bearing.client.global.service.HubError;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

public class CallbackRequestFactory {

	/*
	 *  Creates and configures a NetworkQueue.CallbackRequest for the given parameters.
	 *  Arguments:
	 *  verb : the HTTP verb to use, uses values specified in com.android.volley.Request.Method
	 *  url : the full HTTP URL endpoint to fetch
	 *  delegate : the HttpClientResultCallback that is to be notified of callbacks.
	 */
	public static NetworkQueue.CallbackRequest createRequest(int verb, String url, HttpClientResultCallback delegate, JSONObject json){

        Response.Listener<CallbackResponse> responseListener = new Response.Listener<CallbackResponse>() {
            @Override
            public void onResponse(CallbackResponse response) {
                // A null delegate or a null response drops the result without any call.
                if(delegate!=null && response!=null){
                    delegate.didFinishRequest(response.statusCode, response.headers,
                                response.result);
                }
            }
        };

		//Add Error Handling
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(delegate!=null){
                    HubError hError = new HubError();
                		// When the server sent a response, its headers and the error message are
                		// copied, and the status picks the code: for example, 401 gives
                		// UNAUTHORIZED_REQUEST and 404 falls through to GENERIC_EXCEPTION.
                		if(error != null && error.networkResponse != null) {
                            // set headers
                            HttpHeaders headers = new HttpHeaders();
                            headers.setAll(error.networkResponse.headers);
                            hError.setHeaders(headers);

                            hError.setHubErrorMessage(error.getMessage());
                            if (403 == error.networkResponse.statusCode) {
                                hError.setStatusCode(HubError.HubErrorCode.ERROR_PROCESSING_ITEM);
                            } else if(401 == error.networkResponse.statusCode) {
                                hError.setStatusCode(HubError.HubErrorCode.UNAUTHORIZED_REQUEST);
                            } else {
                                hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                            }

                            delegate.didFinishWithError(hError);
                        }else {
                            // With no response at all, a NoConnectionError becomes DEVICE_OFFLINE
                            // and anything else GENERIC_EXCEPTION. The message is fixed to
                            // "Unknown error" instead of being taken from the error.
                            if (error instanceof NoConnectionError) {
                                hError.setStatusCode(HubError.HubErrorCode.DEVICE_OFFLINE);
                            } else {
                                hError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
                            }

                            hError.setHubErrorMessage("Unknown error");
                            delegate.didFinishWithError(hError);
                    }
                }
            }
        };

        String data = null;
        if(json != null) {
            // json is declared as JSONObject, so any non-null value takes the
            // JSONObjectInstrumentation.toString branch; a null json leaves the body null.
            data = !(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json);
        }

		//Create The Request
		NetworkQueue.CallbackRequest aRequest = new NetworkQueue.CallbackRequest(
                verb,
                url,
                data,
				responseListener,
                errorListener);


		// The request is only built here, not added to any queue.
		return aRequest;
	}





}
