/*
 * Wraps the messaging REST calls. Each public method builds an endpoint URL through
 * buildRequestUrl, then sends a JSON body or query through CompassHttpClient synchronously on the
 * calling thread. A static device id, filled by setDeviceId, is shared by all instances. It is
 * added to channel, block and subscription requests only when non-null, so calls made before
 * setDeviceId go out without it. A 200 response is parsed into a MessagingChannel or
 * MessagingSubscriptions. Every failure is logged and reported as null or false rather than
 * thrown.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;

import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingAPI {
	/**
	 * Log tag value.
	 */
	private static final String TAG = MessagingAPI.class.getSimpleName();

	/**
	 * Value of the device id. Unique per device.
	 */
	private static String deviceId;

	/**
	 * Set the device id.
	 * 
	 * @param contentResolver
	 */
	public void setDeviceId(ContentResolver contentResolver) {
		// The static write makes the value visible to every MessagingAPI instance. The setting may
		// come back null, which every request builder here treats as no device id.
		deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
	}

	/**
	 * Request the messaging channel shared by the two given users.
	 */
	public MessagingChannel requestChannel(String user1, String user2) {
		MessagingChannel channel = null;

		// Both oids are required; a null or empty one skips the network call and returns null.
		if (!TextUtils.isEmpty(user1) && !TextUtils.isEmpty(user2)) {
			final String url = buildRequestChannelUrl();
			try {
				final JSONObject data = new JSONObject();
				final JSONArray users = new JSONArray();
				users.put(user1);
				users.put(user2);
				// The oids are sent as a two-element array in argument order.
				data.put("user_oids", users);
				if (deviceId != null) {
					data.put("device_id", deviceId);
				}
				// This call blocks the calling thread until the response or failure returns.
				final CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, data);
				// Only status 200 counts; any other status or a null result is logged and leaves
				// channel null.
				if (result != null && result.getStatusCode() == 200) {
					final Result restResult = result.getResult();
					if (restResult == null)
						CCLogger.error(TAG, "requestChannel", "Failed to request channel. Result cannot be determined.");
					else {
						final Object object = restResult.getObject();
						// A payload that is not a JSON object, such as an array or null, is logged
						// as a warning and yields null.
						if (object instanceof JSONObject) {
							final JSONObject metaModel = (JSONObject) object;
							channel = new MessagingChannel(metaModel);
						} else
							CCLogger.warn(TAG, "requestChannel", "Failed to request channel, result = " + object);
					}
				} else
					CCLogger.error(TAG, "requestChannel", "Failed to request channel, status = " + (result != null ? result.getStatusCode() : "null result"));
			} catch (JSONException exception) {
				// Only building the request body can raise JSONException here; the channel
				// constructor handles its own parse errors.
				CCLogger.error(TAG, "requestChannel", "Failed to request channel. Unable to post user oids.", exception);
			}
		} else
			CCLogger.error(TAG, "requestChannel", "User oid must not be null or empty, user1 = " + user1 + ", user2 = " + user2);

		return channel;
	}

	/**
	 * Request the names of all subscribed channels and the credentials to publish and subscribe to channels.
	 */
	public MessagingSubscriptions getSubscriptions() {
		MessagingSubscriptions subscriptions = null;
        
		// Without a network the request is skipped and null is returned with no log entry. The
		// other calls here have no such check.
		if (!NetworkAvailabilityCheck.isNetworkAvailable()) 
			return null;
		
        // This is a GET, so the device id travels as a query parameter added by
        // buildRequestSubscriptionsUrl, not in a body.
        final String url = buildRequestSubscriptionsUrl();
		final CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(url);
		if (result != null && result.getStatusCode() == 200) {
			final Result restResult = result.getResult();
			if (restResult == null)
				CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions. Result cannot be determined.");
			else {
				final Object object = restResult.getObject();
				if (object instanceof JSONObject) {
					final JSONObject metaModel = (JSONObject) object;
					subscriptions = new MessagingSubscriptions(metaModel);
				} else
					CCLogger.warn(TAG, "getSubscriptions", "Failed to request subscriptions, result = " + object);
			}
		} else
			CCLogger.error(TAG, "getSubscriptions", "Failed to request subscriptions, status = " + (result != null ? result.getStatusCode() : "null result"));

		return subscriptions;
	}

	/**
	 * Block or unblock a user from messaging with you.
	 * 
	 * @param channelOid
	 * @param userOid
	 * @param block
	 * @return true if the user was blocked or unblocked as requested, false otherwise.
	 */
	public boolean block(String channelOid, String userOid, boolean block) {
		boolean blocked = false;

		final String url = buildBlockUrl();
		try {
			final JSONObject data = new JSONObject();
			data.put("channel_oid", channelOid);
			data.put("user_oid", userOid);
			data.put("block", block);
			if (deviceId != null)
				data.put("device_id", deviceId);
			final CompassHttpResult result = CompassHttpClient.getInstance().synchronousPut(url, data);
			// Success also requires no error on the result, a check the other calls do not make.
			// True means the request succeeded, not that the user is now blocked, since block
			// false unblocks.
			if (result != null && result.getStatusCode() == 200 && result.getError() == null) {
				blocked = true;
			} else
				CCLogger.error(TAG, "block", "Failed to block user = " + userOid + " for channelOid = " + channelOid + ", status = " + (result != null ? result.getStatusCode() : "null result"));
		} catch (JSONException exception) {
			CCLogger.error(TAG, "block", "Failed to block user = " + userOid + " for channelOid = " + channelOid, exception);
		}

		return blocked;
	}
	
	/**
	 * Posts a copy of one message with the sender, receiver and date fields exactly as given;
	 * sendDate is passed through unformatted and no device id is sent. Returns true only on status
	 * 200.
	 */
	public boolean carbonCopy(String message, String senderOid, String senderName, String receiverOid, String receiverName, String sendDate) {
		boolean sent = false;
		try {
			final String url = buildCarbonCopyUrl();
			final JSONObject data = new JSONObject();
			data.put("text", message);
			data.put("sender_oid", senderOid);
			data.put("sender_name", senderName);
			data.put("receiver_oid", receiverOid);
			data.put("receiver_name", receiverName);
			data.put("send_date", sendDate);
			final CompassHttpResult result = CompassHttpClient.getInstance().synchronousPost(url, data);
			if (result != null && result.getStatusCode() == 200) {
				sent = true;
			} else
				CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message, status = " + (result != null ? result.getStatusCode() : "null result"));
		} catch (JSONException exception) {
			CCLogger.error(TAG, "carbonCopy", "Failed to carbon copy message", exception);
		}
		
		return sent;
	}
	
	private String buildRequestChannelUrl() {
		return buildRequestUrl(CompassUriBuilder.UrlType.V3_MESSAGING_CHANNELS).toString();
	}

	private String buildRequestSubscriptionsUrl() {
		// The device id is appended here only when it is set.
		CompassUriBuilder builder = buildRequestUrl(CompassUriBuilder.UrlType.V3_MESSAGING_SUBSCRIPTIONS);
		if (deviceId != null)
			builder.appendQueryParameter("device_id", deviceId);		
		return builder.toString();
	}
	
	private String buildBlockUrl() {
		return buildRequestUrl(CompassUriBuilder.UrlType.V3_MESSAGING_BLOCK).toString();
	}

	private String buildCarbonCopyUrl() {
		return buildRequestUrl(CompassUriBuilder.UrlType.V3_MESSAGING_CARBON_COPY).toString();
	}

	/**
	 * Asks the builder to append the access token only when a non-empty local token exists, so
	 * requests without one carry none. The builder is returned unfinished so callers can add query
	 * parameters before toString.
	 */
	private CompassUriBuilder buildRequestUrl(CompassUriBuilder.UrlType urlType) {
		CompassUriBuilder builder = new CompassUriBuilder(urlType);
		
		String access_token = AuthenticationHelper.getLocalAccessToken();
		if (!TextUtils.isEmpty(access_token))
			builder.appendAccessToken();
		
		return builder;
	}
}
