/*
 * Uploads a photo in three network steps. First it POSTs postData to postUrl to reserve a spot,
 * and parses the response for an "_upload_form" and a "_finish_form" object. Next it hands the
 * upload form and the file URI to ImageUploadHandler. Once that upload finishes, it sends the
 * finish form's params to its target, by PUT or POST. Each step reports to the optional delegate,
 * tagged with its PhotoSharingStage, before the next step starts; an error callback at any step
 * ends the flow there.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.socialsharing.handlers.ImageUploadHandler;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONObject;

/**
 * Keeps no per-upload state; everything one upload needs travels through the chained anonymous
 * callbacks, so one instance can serve several uploads.
 */
public class PhotoSharingHandler {

    public static final String TAG = PhotoSharingHandler.class.getSimpleName();

    /**
     * Starts the chain; delegate may be null, in which case the steps still run but nobody is
     * notified.
     */
    public void uploadPhoto(final String postUrl,
                            final JSONObject postData,
                            final String fileLocationUri,
                            final PhotoSharingCallback delegate) {
        HttpClientResultCallback reserveSpotDelegate = new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (null != delegate) {
                    // The delegate sees the reserve response before the upload begins, so it
                    // receives stages in order RESERVE_SPOT, UPLOAD_TO_S3, FINALIZE_PHOTO_UPLOAD.
                    delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
                }

                // Runs for any status code delivered to didFinishRequest; only didFinishWithError
                // keeps the upload step from starting.
                PhotoSharingHandler.this.uploadPhotoUsingUploadForm(result, fileLocationUri, delegate);
            }

            @Override
            public void didFinishWithError(HubError error) {
                if (null != delegate) {
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.RESERVE_SPOT);
                }
            }
        };

        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        httpClient.post(postUrl, postData, reserveSpotDelegate);
    }

    /**
     * Reads the reserve result through its toString() as JSON text. If either form key is missing,
     * getJSONObject throws, and the catch below reports a generic error at the UPLOAD_TO_S3 stage.
     */
    protected void uploadPhotoUsingUploadForm(Object result, String fileLocationUri, final PhotoSharingCallback delegate) {
        if (null != result) {
            try {
                JSONObject resultJsonObj = JSONObjectInstrumentation.init(result.toString());
                JSONObject uploadFormObject = resultJsonObj.getJSONObject("_upload_form");
                // Final so the upload callback can read it later, when the upload completes.
                final JSONObject finishFormObject = resultJsonObj.getJSONObject("_finish_form");

                HttpClientResultCallback delegateToCall = new HttpClientResultCallback() {
                    @Override
                    public void didStartRequest() {
                    }

                    @Override
                    public void didFinishWithError(HubError error) {
                        if (null != delegate) {
                            delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                        }
                    }

                    @Override
                    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                        if (null != delegate) {
                            delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
                        }

                        // optString yields an empty string and optJSONObject yields null when a
                        // key is absent, so a partial finish form still reaches finalizePhoto
                        // instead of throwing here.
                        String url = finishFormObject.optString("target");
                        JSONObject params = finishFormObject.optJSONObject("params");
                        String method = finishFormObject.optString("method");
                        PhotoSharingHandler.this.finalizePhoto(url, params, method, delegate);
                    }
                };

                ImageUploadHandler.upload(uploadFormObject, fileLocationUri, delegateToCall);
            } catch (Exception ex) {
                // Every parse or hand-off failure in this block is logged and turned into the same
                // generic error.
                CCLogger.error(TAG, "uploadPhoto", String.format("Exception occurred while uploading photo, message : %s", ex.getMessage()), ex);
                sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
            }
        } else {
            CCLogger.error(TAG, "uploadPhoto", "Unable to upload photo, no results");
            sendGenericError(delegate, PhotoSharingCallback.PhotoSharingStage.UPLOAD_TO_S3);
        }
    }

    /**
     * Sends the finalize request; method is matched case-insensitively, so "put" or "PUT" selects
     * PUT, and null, empty or any other value falls back to POST.
     */
    protected void finalizePhoto(String url, JSONObject params, String method, final PhotoSharingCallback delegate) {
        CompassHttpClient httpClient = CompassHttpClient.getInstance();
        HttpClientResultCallback finishDelegate = new HttpClientResultCallback() {

            @Override
            public void didStartRequest() {
            }

            @Override
            public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
                if (null != delegate) {
                    delegate.didFinishRequest(statusCode, headers, result, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
                }
            }

            @Override
            public void didFinishWithError(HubError error) {
                if (null != delegate) {
                    delegate.didFinishWithError(error, PhotoSharingCallback.PhotoSharingStage.FINALIZE_PHOTO_UPLOAD);
                }
            }
        };

        if (null != method && method.equalsIgnoreCase("PUT")) {
            httpClient.put(url, params, finishDelegate);
        } else {
            httpClient.post(url, params, finishDelegate);
        }
    }

    /**
     * Does nothing without a delegate. The message names the reserve step because a null or
     * unusable reserve result is what leads here.
     */
    private void sendGenericError(PhotoSharingCallback delegate, PhotoSharingCallback.PhotoSharingStage sharingStage) {
        if (null == delegate) {
            return;
        }
        HubError hubError = new HubError();
        hubError.setStatusCode(HubError.HubErrorCode.GENERIC_EXCEPTION);
        hubError.setHubErrorMessage("the result is null when reserving a spot");
        delegate.didFinishWithError(hubError, sharingStage);
    }
}
