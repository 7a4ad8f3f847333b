package com.pelnenix.bearing.client.eventguide.messaging.model;

/**
 * A history request sent to the messaging service: the channel and the kind of history wanted
 * (0 the whole conversation, 2 only the last message, as the inbox asks).
 */
public class FilterMessage {

    public String channel;

    public int filterType;
}
