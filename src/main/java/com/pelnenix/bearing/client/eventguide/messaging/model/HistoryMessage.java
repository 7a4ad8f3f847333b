package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;

/**
 * A fetched history that the messaging service hands back to a client, with the filter type it
 * was asked with, its channel and how many channel histories the same request fetches.
 */
public class HistoryMessage {

    public int filterType;

    public MessageHistory history;

    public MessagingChannel messageChannel;

    public int totalChannels;
}
