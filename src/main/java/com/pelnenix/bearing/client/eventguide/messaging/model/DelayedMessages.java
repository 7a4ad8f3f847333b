package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Helper class to store messages that have received from an unknown user. delay() function will determine if
 * the message should be delayed.
 * 
 */
public class DelayedMessages extends HashMap<String, ArrayList<Message>>{

    /**
     * Delays a message if the sender of the message is unknown. Will return true if message is delayed.
     * @param msg Message to determine if we should delay.
     * @return boolean indicating whether the message has been delayed or not
     */
    public boolean delay(Message msg){
        // A message is held back only when its sender id is non-empty, matches no Attendee's
        // messaging_id, and is not the current user.
        try {
            String senderMessagingId = msg.getSenderOid();
            if (!TextUtils.isEmpty(senderMessagingId)) {
                String channel = msg.getChannel();
                // If the sender message id is not the current user, delay the message until we have the new attendee data
                if (Attendee.findFirstByField(Attendee.class, "messaging_id", senderMessagingId) == null  &&
                        !User.getInstance().getOid().equals(senderMessagingId)) {
                    ArrayList<Message> messages = getMessages(channel);
                    // contains relies on Message.equals, so a redelivered identical message is
                    // stored only once.
                    if(!messages.contains(msg)){
                        messages.add(msg);
                    }
                    return true;
                } else {
                    // sender is known, no longer delay the message
                    remove(channel, msg);
                }
            }
        } catch (JSONException e) {
            // If the sender id cannot be read, the message is never delayed.
            return false;
        }
        return false;
    }

    /**
     * Helper function to get the list of messages that are ready to be sent out to inbox
     * @param channel String to filter.
     * @return List of messages to send to the client.
     */
    public List<Message> getReadyMessages(String channel) {
        List<Message> toSend = new ArrayList<>();
        Attendee attendee;
        String senderMessageId;
        List<Message> list = getMessages(channel);

        // Messages whose sender now resolves to an Attendee are returned but not removed from the
        // map. The caller must call remove for each one.
        for(Message msg : list){
            try {
                senderMessageId = msg.getSenderOid();
                if (!TextUtils.isEmpty(senderMessageId)){
                    attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", senderMessageId);
                    if(attendee != null){
                        toSend.add(msg);
                    }
                }
            } catch (JSONException e) {}
        }
        return toSend;
    }

    /**
     * Returns a list of messages based on the params passed in.
     * @param channel String to filter messaging inbox for
     * @return ArrayList of DelayedMessages
     */
    public ArrayList<Message> getMessages(String channel){
        // Getting the list creates and stores an empty list when none exists, so even lookups add
        // entries to the map.
        ArrayList<Message> messages = this.get(channel);
        if(messages == null){
            messages = new ArrayList<Message>();
            this.put(channel, messages);
        }
        return messages;
    }

    /**
     * Removes a message from the message list as long as it exists in the list.
     * @param channel String to filter messaging inbox for.
     * @param msg Message to remove from array list.
     * @return true if message removal was successful
     */
    public boolean remove(String channel, Message msg){
        // Unlike getMessages, removal never creates a list for an unknown channel.
        ArrayList<Message> messages = super.get(channel);
        return messages == null ? false : messages.remove(msg);
    }
}
