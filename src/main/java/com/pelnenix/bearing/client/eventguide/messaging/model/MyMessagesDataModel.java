/*
 * Collects message histories, possibly from several threads, and turns them into a sorted list of
 * inbox items. For each history, loadInboxItems takes the first listed message and finds the
 * participant other than the current user. It marks the message read when the encrypted local copy
 * of that conversation already holds it, then pairs the message with the matching attendee. Items
 * are appended to whatever the list already holds; only clearData empties it.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MyMessagesDataModel {

    private static final String TAG = MyMessagesDataModel.class.getSimpleName();

    private List<InboxItem> inboxItems = new ArrayList<>();
    private final List<MessageHistory> histories = Collections.synchronizedList(new ArrayList<MessageHistory>());

    public MyMessagesDataModel() {}

    public void clearData() {
        histories.clear();
        inboxItems.clear();
    }

    public void addHistory(MessageHistory history) {
        if (history == null) {
            CCLogger.error(TAG, "addHistory", "Unable to add undefined message history.");
            return;
        }

        histories.add(history);
    }

    public void loadInboxItems() {
        // A synchronized list still needs its lock held for the whole iteration, so addHistory
        // calls wait until the loop ends.
        synchronized (histories) {
            for (MessageHistory history: histories) {
                List<Message> messages = history.getMessages();
                if (!messages.isEmpty()) {
                    //Always take first message, then get sender/receiver
                    Message message = messages.get(0);
                    String otherParticipant = message.getOtherOid(User.getInstance().getOid());
                    // A message whose other participant is null produces no inbox item.
                    if (otherParticipant != null) {
                        setMessageReadState(otherParticipant, message);
                        inboxItems.add(new InboxItem(message, getAttendee(otherParticipant)));
                    }
                }
            }
        }

        Collections.sort(inboxItems);
    }

    public List<InboxItem> getInboxItems() {
        return inboxItems;
    }

    private Attendee getAttendee(String attendeeOid) {
        Attendee attendee = Attendee.findFirstByOid(Attendee.class, attendeeOid);
        if (attendee == null) {
            // Falls back to matching messaging_id when no attendee has this oid; the result may
            // still be null.
            attendee = Attendee.findFirstByField(Attendee.class, "messaging_id", attendeeOid);
        }

        return attendee;
    }

    private void setMessageReadState(String sender, Message message) {
        try {

            MessageHistory cachedHistory = new MessageHistory(message.getChannel());
            // The read state changes only when a cached copy exists; otherwise the message keeps
            // its current flag, and any failure is logged rather than thrown.
            if (cachedHistory.read(sender)) {
                message.setRead(cachedHistory.contains(message));
            }

        } catch (Exception e) {
            CCLogger.warn(TAG, "setMessageReadState", "Unable to set message read status - " +
                    e.getMessage());
        }
    }
}
