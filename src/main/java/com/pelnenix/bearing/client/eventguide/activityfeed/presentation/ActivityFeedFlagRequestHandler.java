/*
 * Sends a flag for a feed item to the server and, when the answer holds no error, records on the
 * item that the current user flagged it. Each call also builds a QueuedShareItem describing the
 * same POST. The callback hands that item to the synchronization client for a later upsync when
 * the request fails with anything other than ITEM_NOT_FOUND. The handler keeps no state, and every
 * call creates its own hub handler and callback.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import android.os.AsyncTask;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.sync.SynchronizationClient;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flags a feed post as inappropriate: POST on its flag URL, with the user's token in the body. The
 * answer is handled by {@link FlagResultCallback}.
 */
public class ActivityFeedFlagRequestHandler {

    private static final String TAG = ActivityFeedFlagRequestHandler.class.getSimpleName();

    public void flag(FeedItem feedItem) {
        String url = feedItem.getObject().getFlagUrl();
        // Built before the request is sent so the callback can requeue this same POST to the same
        // flag URL.
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, feedItem.getOid(), "feed_items");
        try {
            JSONObject json = new JSONObject().put("access_token", AuthenticationHelper.getLocalAccessToken());
            // The callback receives the item and the queued copy, so success marks this item and
            // failure can requeue this request.
            new CompassHubHandler().doCreate(url, json, new FlagResultCallback(this, feedItem, queueItem));
        } catch (JSONException e) {
            // Nothing is sent and nothing is queued when the body cannot be built; the error is
            // only logged.
            CCLogger.error(TAG, "flag", "Unable to build the flag request", e);
        }
    }

    /**
     * Callback for a flag request; on success it marks the feed item as flagged by the current user.
     */
    @SuppressWarnings({"AnonymousInnerClassMayBeStatic", "unchecked"})
    static class FlagResultCallback implements HttpClientResultCallback {
        final ActivityFeedFlagRequestHandler handler;
        final FeedItem item;
        final QueuedShareItem queueItem;

        FlagResultCallback(ActivityFeedFlagRequestHandler handler, FeedItem item, QueuedShareItem queueItem) {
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
                            // This is the response string passed to executeOnExecutor below.
                            Object result = params[0];
                            JSONObject flagResult = new JSONObject((String) result);

                            // Any "error" key in the response means the flag was not accepted.
                            if (flagResult != null && flagResult.opt("error") == null) {
                                item.setFlagIncludesYou(true);
                                item.save();
                            }
                        } catch (JSONException e) {
                            // A response that is not valid JSON is only printed. The item stays
                            // unflagged and nothing is requeued.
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
}
