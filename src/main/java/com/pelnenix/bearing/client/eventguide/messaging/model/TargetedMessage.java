/*
 * Copies a JSON object into a TargetedMessage and reads its message_type and metadata fields. Only
 * the type string "new channel" maps to NEW_CHANNEL, which makes getMetadata return a
 * NewChannelMetadata built from the metadata object. Every other type gives UNKNOWN and null
 * metadata. The getters use getString and getJSONObject, so a missing field throws JSONException.
 */
package com.pelnenix.bearing.client.eventguide.messaging.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for JSONObject, provides a convenience class for getting properties
 * related to TargetedMessages.
 */
public class TargetedMessage extends JSONObject {

    public enum TargetedMessageType {

        NEW_CHANNEL("new channel"),
        UNKNOWN("unknown");

        String value;

        TargetedMessageType(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }

        public static TargetedMessageType from(String type) {
            // Comparing from the constant side means a null type also yields UNKNOWN.
            return NEW_CHANNEL.value().equals(type) ? NEW_CHANNEL : UNKNOWN;
        }
    }

    public static abstract class Metadata extends JSONObject {

        public Metadata(String metadata) throws JSONException {
            super(metadata);
        }
    }

    public static class NewChannelMetadata extends Metadata {

        public NewChannelMetadata(JSONObject metadata) throws JSONException {
            super(metadata.toString());
        }

        public String getSenderOid() throws JSONException {
            return getString("sender_oid");
        }

        public String getReceiverOid() throws JSONException {
            return getString("receiver_oid");
        }

        public String getEventOid() throws JSONException {
            return getString("event_oid");
        }
    }

    /**
     * The copy is made by serialising and reparsing, so later changes to the source object are not
     * seen.
     */
    public TargetedMessage(JSONObject targetedMessage) throws JSONException {
        super(targetedMessage.toString());
    }

    public TargetedMessageType getMessageType() throws JSONException {
        String type = getString("message_type");
        return TargetedMessageType.from(type);
    }

    public Metadata getMetadata() throws JSONException {
        Metadata metadata = null;
        if (getMessageType() == TargetedMessageType.NEW_CHANNEL) {
            metadata = new NewChannelMetadata(getJSONObject("metadata"));
        }

        return metadata;
    }
}
