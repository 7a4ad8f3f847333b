package com.pelnenix.bearing.client.eventguide.messaging.filter;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Factory that generates message history filters.
 *
 */
public abstract class MessageHistoryFilterFactory {
	private static final String TAG = MessageHistoryFilterFactory.class.getSimpleName();
	
	/**
	 * Builds a message history filter that is used to obtain released message history only.
	 * @param channel the channel to build this filter for.
	 * @return an instance of this filter.
	 */
	protected static MessageHistoryFilter buildPendingHistoryFilter(MessagingChannel channel) {
		MessageHistoryFilter toReturn = null;
		long tokenId = -1;
		// getOtherOid returns null when the channel has no other party for this user. In that case
		// no history is read.
		String attendeeOid = channel.getOtherOid(User.getInstance().getOid());
		Exception ex = null;
		if (attendeeOid != null) {
			MessageHistory history = new MessageHistory(channel.getName());
			try {		
				if (history.read(attendeeOid)) {
					// This return value is unused; only the end token sets where the filter
					// starts.
					history.getStartToken();
					MessageHistory.TimeToken endToken = history.getEndToken();
					if (endToken != null) {
						tokenId = endToken.getValue();
						toReturn = new PendingMessagesHistoryFilter(channel.getName(), tokenId);
					}
				}
			} catch (InvalidKeyException | IllegalArgumentException
					| NoSuchAlgorithmException | NoSuchPaddingException
					| IOException e) {
				ex = e;
			} finally {
				// A missing history file (FileNotFoundException) is an expected case and is not
				// logged. Every other failure is logged.
				if (ex != null && !(ex instanceof FileNotFoundException)) {
					CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter", ex);
				}
			}
		} else {
			CCLogger.error(TAG, "buildPendingHistoryFilter", "Failed to generate message history filter - other attendee oid is not defined for channel = " + channel);
		}
		// Whenever a failure occurs or no end token exists, the filter is still built with tokenId
		// -1.
		if (toReturn == null) {
			toReturn = new PendingMessagesHistoryFilter(channel.getName(), tokenId);
		}
		return toReturn;
	}

	/**
	 * Builds a filter used to obtain the last message only.
	 * @param channel the channel this filter applies to.
	 * @return an instance of this filter.
	 */
	protected static MessageHistoryFilter buildLastMessageHistoryFilter(MessagingChannel channel) {
		MessageHistoryFilter toReturn = new LastMessageHistoryFilter(channel.getName(), 1);
		return toReturn;
	}
	
	/**
	 * Builds a filter used to obtain full message history.
	 * @param channel the channel this filter applies to.
	 * @return an instance of this filter.
	 */
	protected static MessageHistoryFilter buildFullMessageHistoryFilter(MessagingChannel channel) {
		MessageHistoryFilter toReturn = new MessageHistoryFilter.FullMessageHistoryFilter(channel.getName());
		return toReturn;
	}

	/**
	 * Factory method for generating a filter from a type.
	 * @param channel the channel to get the filter for.
	 * @param type the desired filter type.
	 * @return the filter of type {@code type} or {@code null} in case of an error.
	 */
	public static MessageHistoryFilter filterFromType(MessagingChannel channel, int type) {
		MessageHistoryFilter toReturn = null;
		if (channel == null) {
			CCLogger.error(TAG, "filterFromType", "Cannot get filter for undefined channel.");
		} else {
			// These type codes must match typeForFilter: 0 full, 1 pending, 2 last. An unknown
			// code falls back to a full history filter.
			switch(type) {
			case 0: toReturn = buildFullMessageHistoryFilter(channel); break;
			case 2: toReturn = buildLastMessageHistoryFilter(channel); break;
			case 1: toReturn = buildPendingHistoryFilter(channel); break;
			default: toReturn = buildFullMessageHistoryFilter(channel); break;
			}
		}
		return toReturn;
	}
	
	/**
	 * Returns the corresponding type for the given filter.
	 * @param filter the filter.
	 * @return its type, or -1 if the filter is of an unknown kind.
	 */
	public static int typeForFilter(MessageHistoryFilter filter) {
		// Full is tested first. A change in the subclass hierarchy could otherwise let a later
		// instanceof check match.
		if (filter instanceof MessageHistoryFilter.FullMessageHistoryFilter) {
			return 0;
		} else if (filter instanceof PendingMessagesHistoryFilter) {
			return 1;
		} else if (filter instanceof LastMessageHistoryFilter) {
			return 2;
		}
		return -1;
	}
}
