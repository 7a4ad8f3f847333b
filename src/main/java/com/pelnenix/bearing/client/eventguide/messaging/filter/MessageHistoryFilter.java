package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * Which part of a channel's message history to fetch: the channel and a time token (or, for the
 * last-message filter, a count); the filter's kind tells how the token is read.
 */
public abstract class MessageHistoryFilter {

    protected final String channelName;

    protected final long tokenId;

    public MessageHistoryFilter(String channelName, long tokenId) {
        this.channelName = channelName;
        this.tokenId = tokenId;
    }

    /**
     * Filter for the whole history of a channel.
     */
    public static class FullMessageHistoryFilter extends MessageHistoryFilter {

        public FullMessageHistoryFilter(String channelName) {
            super(channelName, -1);
        }
    }
}
