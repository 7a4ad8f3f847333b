package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.model.User;

/**
 * Blocking requests to the chat server made from screens; call off the main thread.
 */
public class MessagingRequestor {

    /**
     * @return the channel shared by the signed-in user and the given messaging user, or null when
     * the server gives none
     */
    public static MessagingChannel getChannelForTwoMember(String otherUserOid) {
        return new MessagingAPI().requestChannel(User.getInstance().getOid(), otherUserOid);
    }
}
