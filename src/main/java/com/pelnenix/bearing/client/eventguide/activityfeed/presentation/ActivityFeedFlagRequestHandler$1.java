package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.QueuedShareItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callback for a flag request; on success it marks the feed item as flagged by the current user.
 */
@SuppressWarnings({"AnonymousInnerClassMayBeStatic", "unchecked"})
class ActivityFeedFlagRequestHandler$1 implements HttpClientResultCallback {
    final ActivityFeedFlagRequestHandler handler;
    final FeedItem item;
    final QueuedShareItem queueItem;

    ActivityFeedFlagRequestHandler$1(ActivityFeedFlagRequestHandler handler, FeedItem item, QueuedShareItem queueItem) {
        this.handler = handler;
        this.item = item;
        this.queueItem = queueItem;
    }

    @Override
    public void didStartRequest() {
        // don't care
    }

    @Override
    public void didFinishRequest(int statusCode, HttpHeaders headers, Object responseObject) {
        // Non-string responses are ignored, and the item stays unflagged.
        if (responseObject instanceof String) {

            // The JSON parse and item.save() run on the thread pool so the database write stays
            // off the calling thread.
            new AsyncTask<Object, Void, Void>() {

                @Override
                protected Void doInBackground(Object... params) {
                    try {
                        Object result = params[0];
                        JSONObject flagResult = new JSONObject((String) result);

                        // Any "error" key in the response means the flag was not accepted.
                        if (flagResult != null && flagResult.opt("error") == null) {
                            item.setFlagIncludesYou(true);
                            item.save();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, responseObject);
        }

    }

    @Override
    public void didFinishWithError(HubError hubError) {
        // A missing item can never succeed, so it is dropped. Every other error, including a null
        // hubError, requeues the item for a later upsync.
        if (hubError != null && HubError.HubErrorCode.ITEM_NOT_FOUND == hubError.getStatusCode()) {
            // Item was not found, invalid item.
            // Do not put back in the queue.
        } else {
            final SynchronizationClient syncClient = SynchronizationClient.getInstance();
            syncClient.enqueueUpsyncItem(queueItem);
        }
    }
}
