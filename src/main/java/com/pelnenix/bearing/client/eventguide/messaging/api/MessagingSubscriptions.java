/*
 * Parses a JSON response's "results" object into messaging credentials, a targeted channel id and
 * a map of channels keyed by name, then saves each channel's data as one JSON object per line in a
 * "channels" file in the app's files directory. readChannels clears that same map and rebuilds it
 * from the file. The map is shared state, handed out by reference from both getChannels and
 * readChannels.
 */
package com.pelnenix.bearing.client.eventguide.messaging.api;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the credentials and names of channels to which you are subscribed for messaging.
 */
public class MessagingSubscriptions {
	/**
	 * Log tag value.
	 */
	private static final String TAG = MessagingSubscriptions.class.getSimpleName();

	/**
	 * The channels to which you are subscribed.
	 */
	private final Map<String, MessagingChannel> channels = new HashMap<>();

	/**
	 * The channel id to which push notification messages should be targeted.
	 */
	private String targetedChannel;
	
	/**
	 * The channel credentials for the channels to which you are subscribed.
	 */
	private MessagingCredentials credentials;

	public MessagingSubscriptions() {
		
	}
	
	/**
	 * Helper constructor.
	 * 
	 * @param result
	 */
	public MessagingSubscriptions(JSONObject result) {
		// Parsing also writes the channels file at once. If parsing fails partway, the fields set
		// before the failure keep their values.
		buildSubscriptionsFromResult(result);
	}

	/**
	 * Build these subscriptions from the json result.
	 * 
	 * @param result
	 */
	private void buildSubscriptionsFromResult(JSONObject result) {
		try {
			// optJSONObject gives null when "results" is absent, so such a response leaves every
			// field empty and writes no file.
			JSONObject results = result.optJSONObject("results");
			
			if (results != null) {
				credentials = new MessagingCredentials(results);
				
				// getString throws JSONException when the id is missing. Credentials are already
				// set by then, but no channel is added and no file is written.
				targetedChannel = results.getString("targeted_channel_id");
	
				final JSONArray array = results.getJSONArray("channels");
				for (int i = 0; i < array.length(); ++i) {
					final JSONObject channelsObject = array.getJSONObject(i);
					if (channelsObject != null) {
						MessagingChannel channel = new MessagingChannel(channelsObject);
						// Channels with the same name overwrite each other, so the last one in the
						// array wins.
						channels.put(channel.getName(), channel);
					}
				}
				
				writeChannels();
			}
		} catch (JSONException exception) {
			CCLogger.error(TAG, "buildSubscriptionsFromResults", "Unable to build subscriptions, result = " + result, exception);
		}
	}

	/**
	 * @return the credentials
	 */
	public MessagingCredentials getCredentials() {
		return credentials;
	}
	
	private String getPath() {
		final String path = ApplicationDelegate.getContext().getFilesDir()+ File.separator +  "channels";
		return path;
	}
	

	
	private void  writeChannels() {
		try {
			final File file = new File(getPath());
			if (!file.exists())
				file.createNewFile();
			
			// FileWriter truncates the file, so it ends up holding only the channels now in the
			// map.
			final BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			int i = 0;
			for (String key : channels.keySet()) {
				MessagingChannel channel = channels.get(key);

				JSONObject data = channel.getData();
				
				if (data != null) {
					writer.append(JSONObjectInstrumentation.toString(data));
					// Line breaks go only between entries, so each line is one complete JSON
					// object, which is what readChannels expects.
					if (i < channels.size()-1)
						writer.newLine();
					++i;
				}
			}
			
			writer.flush();
			writer.close();
		} catch (IOException e) {
			CCLogger.error(TAG, "writeChannels", "Unable to write channels.", e);
		}
	}
	
	public Map<String, MessagingChannel> readChannels() {
		// Clearing first means that after an error the map holds only the lines parsed before the
		// failure.
		channels.clear();
		
		String channelsPath = getPath();
		File channelsFile = new File(channelsPath);
		if (channelsFile.exists()) {
			try {
				final FileReader reader = new FileReader(channelsFile);
				BufferedReader stream = new BufferedReader(reader);
				String line;
				while ((line = stream.readLine()) != null) {
					// A line that is not valid JSON, such as a blank one, throws and ends the
					// loop.
					JSONObject channelJSON = JSONObjectInstrumentation.init(line);
					MessagingChannel channel = new MessagingChannel(channelJSON);
					channels.put(channel.getName(), channel);
				}
				stream.close();
			} catch (IOException e) {
				CCLogger.error(TAG, "readChannels", "Unable to read channels from file at path = "+getPath(), e);
			} catch (JSONException e) {
				CCLogger.error(TAG, "readChannels", "Unable to read channels - improperly formatted file at path = "+getPath(), e);
			}
		}
		else
			CCLogger.error(TAG, "readChannels", "Unable to read channels, file at path = "+getPath()+" does not exist.");
		
		return channels;
	}
	
	/**
	 * @return the channels
	 */
	public Map<String, MessagingChannel> getChannels() {
		return channels;
	}

	public void addChannel(String eventMessagingChannelName, MessagingChannel channel) {
		// The key comes from the caller and need not match the channel's name. Nothing here writes
		// the added channel to the file.
		channels.put(eventMessagingChannelName, channel);
	}

	public String getTargetedChannel() {
		return this.targetedChannel;
	}
}
