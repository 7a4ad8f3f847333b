package com.pelnenix.bearing.client.eventguide.messaging.view.fragment;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;

/**
 * Blocking and unblocking a conversation through the chat server; call off the main thread.
 */
class MessageHelper {

    static boolean blockConversation(String channel, String userOid) {
        return new MessagingAPI().block(channel, userOid, true);
    }

    static boolean unblockConversation(String channel, String userOid) {
        return new MessagingAPI().block(channel, userOid, false);
    }
}
