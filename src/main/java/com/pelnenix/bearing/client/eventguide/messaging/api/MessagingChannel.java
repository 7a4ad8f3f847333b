/*
 * Holds one messaging channel: its name, event oid and member users, built either from explicit
 * values or from a server JSON object. The JSON path keeps the parsed object in the transient data
 * field. MessagingSubscriptions writes that object to the channels file and later re-parses it
 * through the same constructor. Data is null when built by the other constructors and after
 * deserialization. Member lookups scan the users list in order.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingChannel implements Serializable {
	/**
	 * Log tag value.
	 */
	private static final String TAG = MessagingChannel.class.getSimpleName();

	/**
	 * Channel name, the unique identifier for the messaging channel.
	 */
	String name;

	/**
	 * Event oid for this channel.
	 */
	String eventOid;

	/**
	 * The users of this channel.
	 */
	final List<MessagingUser> users = new ArrayList<>();

	/**
	 * Used to write to the channels file
	 */
	private transient JSONObject data;

	/**
	 * Key to publish with on this channel instead of the subscriptions' key, if any.
	 */
	private String customPublishKey;

	/**
	 * The users allowed on this channel by messaging oid, as stored on the device.
	 */
	private final Map<String, MessagingUser> attendees = new HashMap<>();

	public MessagingChannel() {
	}

	/**
	 * The channel of two users in an event; its name is the event oid and the two oids in sort
	 * order, joined by '.', as the chat server names it.
	 */
	public MessagingChannel(String eventOid, String senderOid, String receiverOid) {
		// For example, event e1 with sender b and receiver a gives e1.a.b, and swapping them gives
		// the same name because the smaller oid by compareTo comes first. A null sender oid
		// throws.
		this(eventOid + "." + (senderOid.compareTo(receiverOid) < 0 ? senderOid + "." + receiverOid
				: receiverOid + "." + senderOid), eventOid, (List<MessagingUser>) null);
	}

	/**
	 * Constructor
	 * 
	 * @param name
	 * @param eventOid
	 * @param users
	 */
	public MessagingChannel(String name, String eventOid, List<MessagingUser> users) {
		this.name = name;
		this.eventOid = eventOid;
		// A null list leaves users empty.
		if (users != null)
			this.users.addAll(users);
	}

	/**
	 * Helper constructor.
	 * 
	 * @param result
	 */
	public MessagingChannel(JSONObject result) {
		buildChannelFromResult(result);
	}

	/**
	 * Build this channel from the json result.
	 * 
	 * @param object
	 */
	private void buildChannelFromResult(JSONObject object) {
		try {
			data = object;
			
			// Accepts either a wrapper holding the channel under results or the channel object
			// itself. Data ends up pointing at the inner object, which is what gets persisted.
			if (object.has("results")) {
				data = object.getJSONObject("results");
			}

			// channel_oid takes precedence over oid; with neither, name stays null and becomes a
			// null map key in MessagingSubscriptions.
			if (data.has("channel_oid"))
				name = data.getString("channel_oid");
			else if (data.has("oid"))
				name = data.getString("oid");
			
			if (data.has("event_oid")) {
				eventOid = data.getString("event_oid");
			}

			// Users is required: if it is missing, the throw is logged and name and eventOid stay
			// set with users empty. An error partway through keeps the users added before it.
			final JSONArray array = data.getJSONArray("users");
			for (int i = 0; i < array.length(); ++i) {
				final JSONObject item = array.getJSONObject(i);
				if (item == null)
					continue;
				final MessagingUser user = new MessagingUser(item);
				users.add(user);
			}
		} catch (JSONException exception) {
			CCLogger.error(TAG, "buildChannelFromResults", "Unable to build channel, result = " + object, exception);
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public void setChannelName(String name) {
		this.name = name;
	}

	public void setCustomPublishKey(String customPublishKey) {
		this.customPublishKey = customPublishKey;
	}

	public Map<String, MessagingUser> getAttendees() {
		return attendees;
	}

	/**
	 * @return the users
	 */
	public List<MessagingUser> getUsers() {
		return users;
	}

	/**
	 * @return the data
	 */
	public JSONObject getData() {
		return data;
	}

	/**
	 * Returns true only when the first user with this oid has status BLOCKING; an absent user
	 * gives false. A null userOid throws.
	 */
	public boolean isBlockedBy(String userOid) {
		boolean blocked = false;

		for (MessagingUser user : users) {
			if (userOid.equals(user.getOid())) {
				blocked = user.getStatus().equals(MessagingUser.Status.BLOCKING);
				break;
			}
		}

		return blocked;
	}
	
	/**
	 * With users a and b and myOid a, this returns b. With several other users, the last one
	 * listed wins. If myOid is not a member, the result is null even though other users exist.
	 */
	public String getOtherOid(String myOid) {
		String otherOid = null;
		
		boolean foundMyOid = false;

		// Loop through all users looking for myOid and keep the last oid that differs from it.
		if (users != null && myOid != null) {
			for (MessagingUser user : users) {
				String oid = user.getOid();
				
				if (oid != null) {
					if (oid.equals(myOid)) {
						foundMyOid = true;
						continue;
					}
					
					otherOid = oid;
					
				}
			}
		}
		
		// If we did not find the myOid, then otherOid is also invalid.
		if (!foundMyOid) {
			otherOid = null;
		}
		
		return otherOid;
	}

	@Override
	public String toString() {
		return super.toString() + "{ name = " + name + ", eventOid = " + eventOid + ", users = " + users + " }";
	}
}
