/*
 * Handles PubNub subscribe events for the messaging service; only message() does any work. Each
 * payload is parsed as JSON, and a nested "nameValuePairs" object is unwrapped if present. A
 * payload with a "text" key becomes a Message: it goes to the service callback first, then to
 * every Messenger registered in the shared service model for that channel. A payload without
 * "text" is read as a targeted message. A NEW_CHANNEL one addressed to the current user builds the
 * channel and registers a client on a background thread, then subscribes to it back on the main
 * thread.
 */
package com.pelnenix.bearing.client.eventguide.messaging.callback;

import android.os.AsyncTask;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.eventguide.messaging.model.TargetedMessage;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Desc: This class contains handler for the various conditions returned upon PubNub subscriber actions.
 */
public class SubPnCallback extends SubscribeCallback {
    static final String TAG = SubPnCallback.class.getSimpleName();
    MessagingServiceModel serviceModel;
    MessagingService.IOnMessageReceived onMessageReceivedCallback;
    /**
     * Passed to PubNubFactory.getInstance when subscribing to a newly announced channel.
     */
    Messenger client;

    public SubPnCallback(MessagingServiceModel serviceModel,
                         MessagingService.IOnMessageReceived onMessageReceivedCallback,
                         Messenger client) {
        this.serviceModel = serviceModel;
        this.onMessageReceivedCallback = onMessageReceivedCallback;
        this.client = client;
    }

    @Override
    public void status(PubNub pubnub, PNStatus pnStatus) {

    }

    /**
     * This function handles the message returned by PubNub
     */
    @Override
    public void message(PubNub pubNub, PNMessageResult pnMessageResult) {
        String channel = pnMessageResult.getChannel();
        Message msg = null;
        try {
            JSONObject message = JSONObjectInstrumentation.init(pnMessageResult.getMessage().toString());
            // The payload may arrive wrapped in a "nameValuePairs" object; all later key checks
            // read the inner object.
            if (message.has("nameValuePairs")){
                message = message.getJSONObject("nameValuePairs");
            }
            // Without a "text" key the payload is treated as a control message and is never
            // delivered or forwarded as a chat message.
            if(!message.has("text")) {
                TargetedMessage targetedMsg = new TargetedMessage(message);
                subscribeToNewMessageChannel(targetedMsg);
                return;
            }
            msg = new Message(channel, message);
        } catch (JSONException e) {
            CCLogger.error(TAG, "message", "failed to parse json in message", e);
            return;
        }
        // The service callback always runs before any remote client is sent the message.
        onMessageReceivedCallback.onMessageReceived(msg, channel);
        List<Messenger> clients = serviceModel.getClientsForChannel(channel);
        if (!clients.isEmpty()) {
            // Iterating from the end lets a failing client be removed without skipping others.
            // With three clients and a failure at index 1, removing it leaves index 0 still valid
            // for the next step.
            for (int i = clients.size() - 1; i >= 0; --i) {
                try {
                    // Each client gets a new android.os.Message with what 109 and the parsed
                    // Message as obj.
                    clients.get(i).send(android.os.Message.obtain(null, 109, msg));
                } catch (RemoteException e) {
                    CCLogger.error(TAG, "message", "Unable to send message to remote client.", e);
                    // A client whose send throws RemoteException is removed from the list the
                    // model returned for this channel.
                    clients.remove(i);
                }
            }
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
    }


    private void subscribeToNewMessageChannel(TargetedMessage targetedMsg) {
        TargetedMessage.NewChannelMetadata metadata = null;
        try {
            // Targeted messages of any other type are ignored.
            if(TargetedMessage.TargetedMessageType.NEW_CHANNEL != targetedMsg.getMessageType()){
                return;
            }
            // Reading the metadata may throw JSONException, which logs and abandons the
            // subscription.
            metadata = (TargetedMessage.NewChannelMetadata) targetedMsg.getMetadata();
        } catch (JSONException e) {
            CCLogger.error(TAG, "subscribeToNewMessageChannel", "Unable to handle targeted message = " + targetedMsg, e);
            return;
        }
        AsyncTask<TargetedMessage.NewChannelMetadata, Void, MessagingChannel> getChannelTask =
                new AsyncTask<TargetedMessage.NewChannelMetadata, Void, MessagingChannel>() {

            @Override
            protected MessagingChannel doInBackground(TargetedMessage.NewChannelMetadata... params) {
                MessagingChannel channel = null;
                TargetedMessage.NewChannelMetadata metadata = params[0];
                try {
                    // Only a receiver oid equal to the current user's oid yields a channel.
                    // Otherwise null is returned and onPostExecute does nothing.
                    if (metadata.getReceiverOid().equals(User.getInstance().getOid())) {
                        channel = new MessagingChannel(metadata.getEventOid(), metadata.getSenderOid(), metadata.getReceiverOid());
                        Messenger indepClient = serviceModel.getMessengerClientFromTag(Integer.MAX_VALUE, false);
                        // If the model has a client for this tag, it is registered under the new
                        // channel name, so later messages on that channel are forwarded to it.
                        if (indepClient != null) {
                            serviceModel.addClient(channel.getName(), indepClient);
                        }
                        CCLogger.info(TAG, "message", "Subscribing to new message channel = " + channel.toString());
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "message", "error while reading new channel metadata", e);
                }
                return channel;
            }

            @Override
            protected void onPostExecute(MessagingChannel channel) {
                // Runs on the main thread after the background lookup; a null channel means no
                // subscription.
                if (channel != null) {
                    PubNub pn = PubNubFactory.getInstance(serviceModel.getUserName(), client);
                    pn.subscribe().channels(Arrays.asList(channel.getName())).execute();
                }
            }
        };
        // Starts the task through the instrumentation wrapper with the metadata as its single
        // parameter.
        AsyncTaskInstrumentation.execute(getChannelTask, metadata);
    }
}
