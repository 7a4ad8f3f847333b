/*
 * Base class for blocking JSON requests: a subclass supplies getUrl, and requestJson builds a
 * Volley request, adds any headers passed to the constructor and queues it on NetworkQueue. It
 * then waits up to 30 seconds on a RequestFuture for the response, blocking the calling thread. It
 * returns null instead of throwing when the URL is empty, the network is unavailable, or the wait
 * is interrupted, fails or times out.
 */
package com.pelnenix.bearing.game.model.json;

import android.content.ContentResolver;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.game.model.Player;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONObject;

public abstract class JSONRequester {
	public static final String TAG = JSONRequester.class.getSimpleName();
	
	/**
	 * Kept by reference, so later changes to a caller's map reach requests built afterwards.
	 */
	private Map<String, String> headers;
	
	public JSONRequester() {
		
	}
	
	public JSONRequester(Map<String, String> headers) {
		this.headers = headers;
	}
	
	public abstract String getUrl();
	
	public JSONObject requestJson() {
		return requestJson(null, null);
	}
	
	public JSONObject requestJson(JSONObject postJson) {
		return requestJson(postJson, null);
	}
	
	public JSONObject requestJson(Integer method) {
		return requestJson(null, method);
	}
	
	/**
	 * method is a Volley Request.Method constant; when it is null, the request constructor without
	 * a method is used.
	 */
	public JSONObject requestJson(JSONObject postJson, Integer method) {
		String url = getUrl();
		
		if (TextUtils.isEmpty(url)) {
			CCLogger.warn(TAG, "requestJson", "Unable to request json - url is not defined.");
		} else if (NetworkAvailabilityCheck.isNetworkAvailable()) {
			// The future is both the success and the error listener, so get either returns the
			// response or throws ExecutionException.
			RequestFuture<JSONObject> future = RequestFuture.newFuture();
	        NetworkQueue.CCJsonObjectRequest request;
	        
	        if (method != null) {
	        	request = new NetworkQueue.CCJsonObjectRequest(method.intValue(), url, postJson, future, future);
	        } else {
	        	request = new NetworkQueue.CCJsonObjectRequest(url, postJson, future, future);
	        }
			
			if ((headers != null) && (!headers.isEmpty())) {
				request.addAllHeaders(headers);
			}
			
			NetworkQueue.getInstance().addToRequestQueue(request);
				
			try {
				return future.get(30, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - request was interrupted.", ex);
			} catch (ExecutionException ex) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - error during execution.", ex);
			} catch (TimeoutException ex) {
				CCLogger.error(TAG, "requestJson", "Unable to request json from " + url + " - network request timed out after 30 seconds.", ex);
			}
		} else {
			CCLogger.warn(TAG, "requestJson", "Unable to request json from " + url + " - network is not available.");
		}
		
		return null;
	}

	/**
	 * Puts the current player's access token in the Access-Token header, loading the player from
	 * the provider for this event when none is cached. If there is no player, it removes the
	 * header. The map is changed in place, so a shared static map affects every requester built on
	 * it. Returns whether a player was found.
	 */
	protected static boolean setAccessTokenHeader(ContentResolver contentResolver, String eventOid, Map<String, String> headers) {
		Player currentPlayer = Player.getCurrentPlayer();
		
		if (currentPlayer == null) {
			currentPlayer = Player.loadCurrentPlayer(contentResolver, eventOid);
		}
		
		if (currentPlayer == null) {
			headers.remove("Access-Token");
		} else {
			headers.put("Access-Token", currentPlayer.getAccessToken());
		}
		
		return (currentPlayer != null);
	}
}
