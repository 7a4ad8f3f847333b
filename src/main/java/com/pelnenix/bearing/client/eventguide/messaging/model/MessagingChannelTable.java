package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.util.db.EventContentProvider;

/**
 * Content contract of the selected event's stored messaging channels: a channel's row by its oid.
 */
public class MessagingChannelTable {

    public static final String CHANNEL_NAME = "channel_name";

    public static final String PUBNUB_KEY = "pubnub_key";

    public static final String ALLOWED_USERS = "allowed_users";

    public static Uri buildUri(String channelOid) {
        return Uri.parse("content://" + EventContentProvider.AUTHORITY).buildUpon()
                .appendPath(Event.getSelectedEventOid()).appendPath("messaging_channels").appendPath(channelOid).build();
    }
}
