/*
 * Reads the publish, subscribe and auth keys from the credentials object nested in a subscriptions
 * result and exposes them read-only.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the channel credentials.
 */
public class MessagingCredentials {
	/**
	 * Log tag value.
	 */
	private static final String TAG = MessagingCredentials.class.getSimpleName();
	
	/**
	 * Public key used to publish to channels.
	 */
	private String publishKey;
	
	/**
	 * Public key used to subscribe to channels.
	 */
	private String subscribeKey;
	
	/**
	 * Secret key used to authenticate to channels.
	 */
	private String authKey;

	/**
	 * Helper constructor.
	 * 
	 * @param result
	 */
	public MessagingCredentials(JSONObject result) {
		buildCredentialsFromResult(result);
	}

	/**
	 * Build this credentials from the json result.
	 * 
	 * @param result
	 */
	private void buildCredentialsFromResult(JSONObject result) {
		try {
			// All three keys are required. On a missing key the exception is logged, keys read
			// before it stay set and the rest stay null. For example, a missing auth_key leaves
			// the publish and subscribe keys filled.
			final JSONObject credentials = result.getJSONObject("credentials");
			publishKey = credentials.getString("publish_key");
			subscribeKey = credentials.getString("subscribe_key");
			authKey = credentials.getString("auth_key");
		} catch (JSONException exception) {
			CCLogger.error(TAG, "buildCredentialsFromJson", "Unable to build credentials, result = " + result);
		}
	}

	/**
	 * @return the publishKey
	 */
	public String getPublishKey() {
		return publishKey;
	}

	/**
	 * @return the subscribeKey
	 */
	public String getSubscribeKey() {
		return subscribeKey;
	}

	/**
	 * @return the authKey
	 */
	public String getAuthKey() {
		return authKey;
	}

	@Override
	public String toString() {
		// The output includes all three key values, the auth key among them.
		return super.toString() + "{ publishKey = " + publishKey + ", subscribeKey = " + subscribeKey + ", authKey = " + authKey + " }";
	}
}
