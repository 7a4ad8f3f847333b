/*
 * Receives the outcome of each step of a photo upload, tagged with the stage it came from.
 */
package com.pelnenix.bearing.client.util.photouploading;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

/**
 * Hears each stage of a {@link PhotoSharingHandler} upload: its result or its error.
 */
public interface PhotoSharingCallback {

    /** The stages of a photo upload, in the order they run. */
    enum PhotoSharingStage {
        /**
         * Passed with every callback, so one listener can tell a reservation result from an upload
         * or finalize result.
         */
        RESERVE_SPOT, UPLOAD_TO_S3, FINALIZE_PHOTO_UPLOAD
    }

    void didFinishRequest(int statusCode, HttpHeaders headers, Object result, PhotoSharingStage stage);

    void didFinishWithError(HubError error, PhotoSharingStage stage);
}
