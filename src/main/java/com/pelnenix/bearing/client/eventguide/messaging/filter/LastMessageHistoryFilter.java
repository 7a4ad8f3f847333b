package com.pelnenix.bearing.client.eventguide.messaging.filter;

/**
 * Filter that keeps track of and obtains only the last message processed over a channel.
 *
 */
public class LastMessageHistoryFilter extends MessageHistoryFilter {
	
	/**
	 * Constructor.
	 * @param channelName the name of the channel this filter applies to.
	 * @param tokenId number of most recent messages to obtain.
	 */
	public LastMessageHistoryFilter(String channelName, int tokenId) {
		// The int count is widened to the superclass's long token parameter, so the same slot
		// holds a count here.
		super(channelName, tokenId);
	}
	
}
