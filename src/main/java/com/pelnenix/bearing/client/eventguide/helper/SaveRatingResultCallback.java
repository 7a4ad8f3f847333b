/*
 * Relays the HTTP result of a rating save back to the owning SaveRatingTask's callback. Only a
 * finished request reports back; start and error events are ignored, so after an error the
 * caller's callback never fires.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;

class SaveRatingResultCallback
        implements HttpClientResultCallback
{
    final SaveRatingTask task;

    SaveRatingResultCallback(SaveRatingTask task) {
        this.task = task;
    }


    @Override
    public void didStartRequest() {
    }

    @Override
    public void didFinishWithError(HubError error) {
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders responseHeaders, Object result) {
        // Fires for whatever status code arrives here, not only for success. A null callback means
        // the caller asked for no notice.
        if (task.callback != null)
        {
            task.callback.onFinishSendingUserRating();
        }
    }
}
