package com.pelnenix.bearing.net.httpclient;

import android.text.TextUtils;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.util.CCLogger;

/**
 * An abstract class template for kicking off the dispatch process for a new HttpRequest.
 *
 * Use the {@link HttpDispatch#getCallbackFromName(String)} method to load a new callback to
 * perform an action with an HTTP request. This will handle logic on what to do when the current
 * HTTP request completes, i.e.: if it should be re-fired or processed and finished.
 */
public abstract class HttpDispatch {

    //region Fields

    private static final String TAG = HttpDispatch.class.getSimpleName();

    //endregion

    //region Methods

    /**
     * Creates a new callback of the type passed.
     *
     * @param callbackName The callback qualified class name to attempt to load.
     *
     * @return A new {@link HttpDispatch.Callback} of the type passed,
     *         or null on an error.
     */
    static Callback getCallbackFromName(String callbackName) {
        // Returns null when the name is empty, when the class cannot be loaded or created, or when
        // it is not a Callback.
        Callback callback = null;

        if (!TextUtils.isEmpty(callbackName)) {
            try {
                Class<?> callbackClass =  Class.forName(callbackName);
                // Needs an accessible no-argument constructor; other failures are logged and give
                // null.
                Object callbackInstance = callbackClass.newInstance();
                if (callbackInstance instanceof Callback) {
                    callback = (Callback)callbackInstance;
                } else {
                    callback = null;
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                CCLogger.error(TAG, "getCallbackFromName", "Error loading callback " + callbackName, e);
            }
        }

        return callback;
    }

    public abstract void dispatch(Class<? extends Callback> callbackClass);

    //endregion

    //region Nested Types

    public static class Callback {

        //region Methods

        /**
         * Override to perform any re-processing based on HttpRequest completion to re-fire a request.
         *
         * Note: you better know what you're talking about.
         *
         * @param requestDetails Details on the HTTP request made.
         * @param jsonResult The result of the HTTP request.
         */
        public void onComplete(HttpRequestDetails requestDetails, JsonHttpResult jsonResult) { }

        /**
         * Override to perform any processing on a failed HttpRequest, i.e.: parsing the error to
         * re-throw a new request after some time has elapsed.
         *
         * If you're UGC related, then please override the
         * {@link Callback#shouldRetry(HttpRequestDetails, ErrorHttpResult)}
         * method and return true/false as needed.
         *
         * Note: you better know what you're talking about.
         *
         * @param requestDetails Details on the HTTP request that is erroring.
         * @param errorResult The error encountered in the attempt to make a network call.
         */
        public void onError(HttpRequestDetails requestDetails, ErrorHttpResult errorResult) { }

        /**
         * Override to test whether the current request should be re-fired due to network errors.
         *
         * Note: you better know what you're talking about.
         *
         * @param requestDetails Details on the HttpRequest that is erroring.
         * @param errorResult The error encountered in the network call.
         */
        public boolean shouldRetry(HttpRequestDetails requestDetails, ErrorHttpResult errorResult) {
            // Retry is decided only from the HubError code; a result with a null error is never
            // retried.
            HubError hubError = errorResult.error;

            boolean shouldRetry = false;
            if (hubError != null) {
                HubError.HubErrorCode hubErrorCode = hubError.getStatusCode();
                switch (hubErrorCode) {
                    case CONNECT_EXCEPTION:
                    case DEVICE_OFFLINE:
                    case GATEWAY_TIMEOUT:
                    case NETWORK_REQUEST_TIMEOUT:

                    // Image upload timeouts and unauthorized requests are retried as well.
                    case IMAGE_UPLOAD_TIMEOUT:
                    // Unauthorized requests are retried too, so an override should bound retries
                    // if the token cannot be refreshed.
                    case UNAUTHORIZED_REQUEST:
                        shouldRetry =  true;
                        break;
                    default:
                        shouldRetry =  false;
                        break;
                }
            }

            return shouldRetry;
        }

        //endregion
    }

    //endregion
}
