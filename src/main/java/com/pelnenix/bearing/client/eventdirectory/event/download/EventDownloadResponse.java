/*
 * Carries one status report of the download service for one event back to its client, wrapped as
 * the obj of an outer Message. The status and any list of changed tables ride in a second Message
 * held inside it. It is built through the nested Builder, and fields left unset stay null or
 * false.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.os.Message;

/**
 * A status reply of {@link EventDownloadService}, sent as the obj of a Message whose what is the
 * task type. The status travels as the what of the inner {@link #getMessage() message}; on
 * completion its obj holds the list of changed tables.
 */
public class EventDownloadResponse {

    private final String eventOid;
    private final boolean isUserInitiated;
    /**
     * Kept as given, not copied. Reading the status means reading this message's what.
     */
    private final Message message;

    private EventDownloadResponse(Builder builder) {
        this.eventOid = builder.eventOid;
        this.isUserInitiated = builder.isUserInitiated;
        this.message = builder.message;
    }

    public String getEventOid() {
        return eventOid;
    }

    public boolean isUserInitiated() {
        return isUserInitiated;
    }

    /**
     * @return the status message (what = status code, obj = changed tables on completion)
     */
    public Message getMessage() {
        return message;
    }

    @Override
    public String toString() {
        // A missing inner message prints status=null instead of throwing, since the conditional
        // yields a boxed Integer.
        return String.format("EventDownloadResponse{eventOid=%s, isUserInitiated=%s, status=%s}",
                eventOid, isUserInitiated, message == null ? null : message.what);
    }

    public static class Builder {
        private String eventOid;
        private boolean isUserInitiated;
        private Message message;

        public Builder eventOid(String eventOid) {
            this.eventOid = eventOid;
            return this;
        }

        public Builder isUserInitiated(boolean isUserInitiated) {
            this.isUserInitiated = isUserInitiated;
            return this;
        }

        public Builder message(Message message) {
            this.message = message;
            return this;
        }

        public EventDownloadResponse build() {
            return new EventDownloadResponse(this);
        }
    }
}
