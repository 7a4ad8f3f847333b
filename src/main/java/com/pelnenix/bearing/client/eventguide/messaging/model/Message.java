package com.pelnenix.bearing.client.eventguide.messaging.model;

import com.pelnenix.bearing.client.model.Attendee;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The setters never store a field with value null, since JSONObject throws an exception when
 * trying to get such a field directly.
 */
public class Message extends JSONObject {
	private static final String TAG = Message.class.getSimpleName();
	
	public static enum Type {
		SENT(0), RECEIVED(1);
		
		private int val;
		private Type(int val) {
			this.val = val;
		}
		
		public int getVal() {
			return val;
		}
	}
	
	private String channel;
	private boolean read;
	
	
	/**
	 * Constructs a Message for a given channel and json object using a JSONObjectInstrumentation.
	 * @param channel the channel to which this message applies.
	 * @param json the JSON object.
	 */
	public Message(String channel, JSONObject json) throws JSONException {
		// The object is copied from the string form of json, so later changes to json do not
		// affect this message.
		super(!(json instanceof JSONObject) ? json.toString() : JSONObjectInstrumentation.toString(json));
		setChannel(channel);
	}
	
	/**
	 * Null values are skipped and those keys stay absent. The matching getters then throw
	 * JSONException rather than return null.
	 */
	public Message(String channel, String text, String senderOid, String receiverOid, long sendDate, String eventOid) throws JSONException {
		setChannel(channel);
		setText(text);
		setSenderOid(senderOid);
		setReceiverOid(receiverOid);
		setSendDate(sendDate);
		setEventOid(eventOid);
	}
	
	public String getChannel() {
		return channel;
	}
	public void setChannel(String channel) {
		this.channel = channel;
	}
	public String getText() throws JSONException {
		return getString("text");
	}
	public void setText(String text) throws JSONException {
		if (text != null) {
			this.put("text", text);
		}
	}

    /**
     * This functions always returns a messaging id of the user.
     * @return messaging id of the user
     * @throws JSONException
     */
	public String getSenderOid() throws JSONException {
		String senderOid = getString("sender_oid");
        // If it is an oid, we need to find the corresponding messaging id for that user
		if (senderOid.contains("-")) {
			// Find the attendee object so that we can pull out the correct message_id to return
			Attendee attendee = Attendee.findFirstByOid(Attendee.class, senderOid);
			if (attendee != null) {
				senderOid = attendee.getMessagingId();
			} else {
				CCLogger.error(TAG, "getSenderOid", "Unable to retrieve sender oid/message_id");
				senderOid = "";
			}
		}
		return senderOid;
	}

	public void setSenderOid(String senderOid) throws JSONException {
		if (senderOid != null) {
			this.put("sender_oid", senderOid);
		}
	}

    /**
     * This functions always returns a messaging id of the user.
     * @return messaging id of the user
     * @throws JSONException
     */
	public String getReceiverOid() throws JSONException {
		String receiverOid = getString("receiver_oid");
        // If it is an oid, we need to find the corresponding messaging id for that user
		if (receiverOid.contains("-")) {
			// Find the attendee object so that we can pull out the correct message_id to return
			Attendee attendee = Attendee.findFirstByOid(Attendee.class, receiverOid);
			if (attendee != null) {
				receiverOid = attendee.getMessagingId();
			} else {
				CCLogger.error(TAG, "getReceiverOid", "Unable to retrieve receiver oid/message_id");
				receiverOid = "";
			}
		}
		return receiverOid;
	}

	public void setReceiverOid(String receiverOid) throws JSONException {
		if (receiverOid != null) {
			this.put("receiver_oid", receiverOid);
		}
	}

	public long getSendDate() throws JSONException {
		return this.getLong("send_date");
	}

	public void setSendDate(long sendDate) throws JSONException {
		this.put("send_date", sendDate);
	}

	/**
	 * SENT means the sender id equals the current user's oid. Any failure, or any other sender,
	 * gives RECEIVED.
	 */
	public Type getType() {
		try {
			String senderOid = getSenderOid();
			if (senderOid != null) {
				String user = User.getInstance().getOid();
				if (senderOid.equals(user)) {
					return Type.SENT;
				}
			}
		} catch (JSONException e) {
			CCLogger.warn(TAG, "getType", "Unable to get type for unknown sender oid.");
		}
		return Type.RECEIVED;
	}
	
	public void setEventOid(String eventOid) throws JSONException {
		if (eventOid != null) {
			this.put("event_oid", eventOid);
		}
	}
	
	public String getEventOid() throws JSONException {
		return this.getString("event_oid");
	}
	
	public void setRead(boolean read) {
		this.read = read;
	}
	
	public boolean isRead() {
		return read;
	}
	
	/**
	 * Returns the other oid associated with this message. A message has two oids - one for the sender and one for the 
	 * receiver. The user will use either one. This function will return the other one.
	 * @param userOid current user's oid.
	 * @return the other oid associated with this message.
	 */
	public String getOtherOid(String userOid) {
		String otherOid = null;
		try {
			String senderOid = getSenderOid();
			String receiverOid = getReceiverOid();
			// The result is null unless exactly one of sender and receiver equals userOid. A
			// message from the user to themselves also gives null.
			if (senderOid != null && receiverOid != null &&
				(senderOid.equals(userOid) || receiverOid.equals(userOid)) &&
				!(senderOid.equals(userOid) && receiverOid.equals(userOid))) {
				if (senderOid.equals(userOid)) {
					otherOid = receiverOid;
				} else {
					otherOid = senderOid;
				}
			}
		} catch (JSONException e) {
			CCLogger.error(TAG, "getOtherOid", "Unable to determine other oid.", e);
		}
		return otherOid;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each missing field is skipped. The hash therefore stays consistent with equals, which
		// treats equal missing fields alike through the catch path.
		result = prime * result + ((channel == null) ? 0 : channel.hashCode());
		try {
			String eventOid = getEventOid();
			result = prime * result + (eventOid == null ? 0 : eventOid.hashCode());
		} catch (JSONException e) {}
		try {
			String senderOid = getSenderOid();
			result = prime * result + (senderOid == null ? 0 : senderOid.hashCode());
		} catch (JSONException e) {}
		try {
			String receiverOid = getReceiverOid();
			result = prime * result + (receiverOid == null ? 0 : receiverOid.hashCode());
		} catch (JSONException e) {}
		try {
			String text = getText();
			result = prime * result + (text == null ? 0 : text.hashCode());
		} catch (JSONException e) {}
		try {
			// The send date is cast to int, which keeps only its low 32 bits. Distinct dates can
			// collide, which is allowed for a hash.
			result = prime * result + (int)getSendDate();
		} catch (JSONException e) {}
		result = prime * result + getType().getVal();
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Message other = (Message) obj;
		if (channel == null) {
			if (other.channel != null) {
				return false;
			}
		} else if (!channel.equals(other.channel)) {
			return false;
		}
		try {
			if (this.getEventOid() == null) {
				if (other.getEventOid() != null) {
					return false;
				}
			} else if (!this.getEventOid().equals(other.getEventOid())) {
				return false;
			}
			if (this.getSenderOid() == null) {
				if (other.getSenderOid() != null) {
					return false;
				}
			} else if (!this.getSenderOid().equals(other.getSenderOid())) {
				return false;
			}
			// A missing receiver throws here, and equals then returns false, even when both
			// messages lack it. The read flag never takes part in equality.
			if (!this.getReceiverOid().equals(other.getReceiverOid())) {
				return false;
			}
			if (this.getText() == null) {
				if (other.getText() != null) {
					return false;
				}
			} else if (!this.getText().equals(other.getText())) {
				return false;
			}
			if (this.getSendDate() != other.getSendDate()) {
				return false;
			}
			if (this.getType().getVal() != other.getType().getVal()) {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
		return true;
	}
}
