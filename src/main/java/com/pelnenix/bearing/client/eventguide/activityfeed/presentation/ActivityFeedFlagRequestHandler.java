package com.pelnenix.bearing.client.eventguide.activityfeed.presentation;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.bearing.net.queue.QueuedShareItem;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flags a feed post as inappropriate: POST on its flag URL, with the user's token in the body. The
 * answer is handled by {@link ActivityFeedFlagRequestHandler$1}.
 */
public class ActivityFeedFlagRequestHandler {

    private static final String TAG = ActivityFeedFlagRequestHandler.class.getSimpleName();

    public void flag(FeedItem feedItem) {
        String url = feedItem.getObject().getFlagUrl();
        QueuedShareItem queueItem = new QueuedShareItem(QueuedShareItem.Method.POST, url, feedItem.getOid(), "feed_items");
        try {
            JSONObject json = new JSONObject().put("access_token", AuthenticationHelper.getLocalAccessToken());
            new CompassHubHandler().doCreate(url, json, new ActivityFeedFlagRequestHandler$1(this, feedItem, queueItem));
        } catch (JSONException e) {
            CCLogger.error(TAG, "flag", "Unable to build the flag request", e);
        }
    }
}
