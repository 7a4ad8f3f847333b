package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * Filter designed to return only messages that were received but not yet read.
 *
 */
public class PendingMessagesHistoryFilter extends MessageHistoryFilter {
	
	/**
	 * Constructor.
	 * @param channelName the name of the channel this filter applies to.
	 * @param tokenId id of last message that was processed.
	 */
	public PendingMessagesHistoryFilter(String channelName, long tokenId) {
		// tokenId is the end time token of the stored history, or -1 when none was read.
		super(channelName, tokenId);
	}

}
