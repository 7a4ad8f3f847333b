/*
 * A result callback that only shows a short toast. Any completed request gets the same success
 * message, whatever its status code or body; a failure gets one of two error messages, chosen by
 * hasPhoto. Failures are also logged with their error.
 */
package com.pelnenix.bearing.client.socialsharing.callbacks;

import android.widget.Toast;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

/**
 * Tells the user how a post from the new post screen went, once that screen has closed: shared,
 * or not shared (for a photo, that its upload failed).
 */
public class SocialPostCallback implements HttpClientResultCallback<Object> {

    private static final String TAG = SocialPostCallback.class.getSimpleName();

    /**
     * Set by the caller to choose the failure text; it changes nothing on success.
     */
    private final boolean hasPhoto;

    public SocialPostCallback(boolean hasPhoto) {
        this.hasPhoto = hasPhoto;
    }

    /**
     * Nothing is shown when the request starts.
     */
    @Override
    public void didStartRequest() {
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object result) {
        new ThreadSafeToast(com.pelnenix.bearing.R.string.activity_feed_notifications_post_shared, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void didFinishWithError(HubError error) {
        CCLogger.warn(TAG, "didFinishWithError", "post not shared: " + error);
        // For example, a failed photo post shows the upload-failed text.
        new ThreadSafeToast(hasPhoto ? com.pelnenix.bearing.R.string.compass_hub_handler_message_image_upload_failed
                : com.pelnenix.bearing.R.string.activity_feed_notifications_post_share_error, Toast.LENGTH_SHORT).show();
    }
}
