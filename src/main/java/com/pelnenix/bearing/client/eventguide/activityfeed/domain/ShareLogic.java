/*
 * Decides which sharing actions a feed post offers and builds the intent for sharing it to other
 * apps. Both checks need a selected event, the "social_event_feed_share" app setting, and a
 * current user who is not blocked from that event. Messaging also needs the post to be by someone
 * else, while external sharing needs it to be the user's own, so for a given post at most one of
 * the two is true. getAppChooserShareIntent pairs the social share URL for an oid with an
 * analytics map from getMetricsMap.
 */
package com.pelnenix.bearing.client.eventguide.activityfeed.domain;

import android.content.Intent;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.FeedItem;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;
import com.pelnenix.util.analytics.TrackedParameterContext;
import com.pelnenix.util.analytics.TrackedParameterType;
import com.pelnenix.util.analytics.TrackedParameterValue;

import java.util.HashMap;
import java.util.Map;

public class ShareLogic {

    /**
     * A null or empty postedBy counts as not posted by the user, so it can still return true here.
     */
    public static boolean canSendMessage(String postedBy){

        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent == null) {
            return false;
        }

        return selectedEvent.featureEnabled(Event.Feature.MESSAGING)
                && ApplicationSettings.isFeatureEnabled("social_event_feed_share")
                && !User.getInstance().isBlockedFromEvent(selectedEvent.getOid())
                && !isPostedByUser(postedBy);
    }
    /**
     * A null or empty postedBy always gives false, because isPostedByUser is false for it.
     */
    public static boolean canSharePost(String postedBy){

        Event selectedEvent = Event.getSelectedEvent();

        if (selectedEvent == null) {
            return false;
        }

        return selectedEvent.featureEnabled(Event.Feature.EXTERNAL_SHARING)
                && ApplicationSettings.isFeatureEnabled("social_event_feed_share")
                && !User.getInstance().isBlockedFromEvent(selectedEvent.getOid())
                && isPostedByUser(postedBy);
    }

    protected static boolean isPostedByUser(String postedBy) {
        // The emptiness check comes first, so a null postedBy never reaches equals.
        return !TextUtils.isEmpty(postedBy) && postedBy.equals(User.getInstance().getIdent());
    }

    public static Intent getAppChooserShareIntent(final String title, final String oid, final FeedItem feedItem, final TrackedParameterContext context){

        IntentBuilder intentBuilder = new IntentBuilder();

        // When feedItem is null the metrics argument is null and is passed on as is.
        return intentBuilder.buildAppChooserIntent(title, CompassUriBuilder.getSocialShareUrl(oid), getMetricsMap(oid, feedItem, context));
    }

    /**
     * The table name comes from a PHOTO object first, otherwise from a non-empty target object
     * type, otherwise it is left out; for example, a photo item with a non-null context yields
     * three entries: table name, record oid and action context.
     */
    protected static Map<String, String> getMetricsMap(final String oid, final FeedItem feedItem, final TrackedParameterContext context) {
        if (feedItem == null) {
            return null;
        }

        Map<String, String> metricsMap = new HashMap<>();

        FeedItem.FeedItemObject itemObject = feedItem.getObject();
        FeedItem.Target target = feedItem.getTarget();

        if (itemObject != null && itemObject.getObjectType() == FeedItem.ObjectType.PHOTO) {
            metricsMap.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), TrackedParameterValue.SOCIAL_SHARE_PHOTO.toString());
        } else if (target != null && !TextUtils.isEmpty(target.getObjectType())) {
            metricsMap.put(TrackedParameterType.ENTITY_TABLE_NAME.toString(), target.getObjectType());
        }

        // The record oid is always stored, even when it is null, since HashMap accepts null
        // values.
        metricsMap.put(TrackedParameterType.ENTITY_RECORD_OID.toString(), oid);

        if (context != null) {
            metricsMap.put(TrackedParameterType.ACTION_CONTEXT.toString(), context.toString());
        }

        return metricsMap;
    }
}
