/*
 * Pairs a Message with its Attendee for inbox listings and sorts items newest first by send date.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * Wrapper class for returning messages and their corresponding attendees for the content provider.
 */
public class InboxItem implements Comparable<InboxItem>{

    private static final String TAG = InboxItem.class.getSimpleName();
    private Message message;
    private Attendee attendee;

    public InboxItem(Message message, Attendee attendee) {
        super();
        this.message = message;
        this.attendee = attendee;
    }

    public Message getMessage() {
        return message;
    }

    public Attendee getAttendee() {
        return attendee;
    }

    /**
     * A larger send date sorts earlier: send dates 200 and 100 give -1, so the 200 item comes
     * first. If either send date cannot be read, the error is logged and 0 is returned, treating
     * the two items as equal.
     */
    @Override
    public int compareTo(InboxItem another) {
        int result = 0;
        try {
            long first = this.getMessage().getSendDate();
            long second = another.getMessage().getSendDate();
            if(first > second){
                result = -1;
            } else if (first < second){
                result = 1;
            }
        } catch (JSONException e) {
            CCLogger.error(TAG, "compareTo", "Comparison failed.", e);
        }
        return result;
    }
}
