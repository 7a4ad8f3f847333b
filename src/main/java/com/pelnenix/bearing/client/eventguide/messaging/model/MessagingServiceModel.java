package com.pelnenix.bearing.client.eventguide.messaging.model;

import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagingServiceModel {
    private static final String TAG = MessagingServiceModel.class.getSimpleName();

    private final Map<String, Messenger> filteredClients = new HashMap<>();

    private final List<Messenger> globalClients = new ArrayList<>();

    /** The messaging user whose PubNub client the service runs. */
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * A client registered for all channels, by its place in registration order (a tag past the
     * end, such as Integer.MAX_VALUE, is the latest); null when there is none. With remove it is
     * taken out of the all-channels clients.
     */
    public Messenger getMessengerClientFromTag(int tag, boolean remove) {
        if (globalClients.isEmpty()) {
            return null;
        }
        int index = Math.min(tag, globalClients.size() - 1);
        return remove ? globalClients.remove(index) : globalClients.get(index);
    }

    /**
     * Adds the client to the channel's clients without telling it, replacing the one there was.
     */
    public void addClient(String pubnubChannel, Messenger client) {
        filteredClients.put(pubnubChannel, client);
    }

    /**
     * The returned list is a new copy: global clients first, then the channel's client, or every
     * filtered client when channel is null.
     */
    public List<Messenger> getClientsForChannel(String channel) {

        List<Messenger> clientsToMessage = new ArrayList<>();

        // add all the global clients
        if (!globalClients.isEmpty()) {
            clientsToMessage.addAll(globalClients);
        }

        // if a channel is passed we will add that specific client if it exists
        if (channel != null) {
            Messenger client = filteredClients.get(channel);
            if (client != null) {
                clientsToMessage.add(client);
            }
        }
        // otherwise we get all the filtered clients
        else {
            clientsToMessage.addAll(filteredClients.values());
        }

        return clientsToMessage;
    }

    /**
     * Sends a register-success message (what = 115) to the client for each of the given channels.
     *
     * @param pubnubChannels the channels to subscribe to
     * @param client The messenger to call when we do have a new message.
     */
    public void registerClient(List<String> pubnubChannels, Messenger client) {
        // Adding to or removing from the returned list does not change the registered clients.
        // This overload only sends the 115 notice for each channel, and it skips a null client.
        for (String pubnubChannel : pubnubChannels) {
            List<Messenger> clientsToMessage = getClientsForChannel(pubnubChannel);
            clientsToMessage.add(client);

            if (client != null) {
                try {
                    android.os.Message message = android.os.Message.obtain(null, 115, pubnubChannel);
                    client.send(message);

                } catch (RemoteException e) {
                    CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", e);

                    clientsToMessage.remove(client);
                }
            }
        }
    }

    /**
     * Register for a single channel.
     *
     * @param pubnubChannel the channel to register for. If empty the client is registered for all channels.
     * @param client The messenger to call when we do have a new message.
     */
    public void registerClient(String pubnubChannel, Messenger client) {
        // An empty or null channel registers a global client once. A named channel holds at most
        // one client, so a new one replaces the old.
        if (TextUtils.isEmpty(pubnubChannel)) {
            if (!globalClients.contains(client))
                globalClients.add(client);

        } else {
            Messenger messager = filteredClients.remove(pubnubChannel);
            if (messager != null && messager != client) {
                CCLogger.warn(TAG, "registerClient: ", "replacing client for channel=" + pubnubChannel);
            }

            filteredClients.put(pubnubChannel, client);
        }

        try {
            // 115: register success
            android.os.Message message = android.os.Message.obtain(null, 115, pubnubChannel);
            client.send(message);
        } catch (RemoteException e) {

            CCLogger.error(TAG, "registerClient", "Unable to send register success to to remote client.", e);

            //Didn't get the message, so just kill that connection.
            unregisterClient(pubnubChannel, client);
        }
    }

    /**
     * Removes the client from the active clients, so we don't send it a message any more.
     * @param pubnubChannel The channel to unregister from
     * @param client The client we're unregistering
     * @return True if we removed the client from the active clients.
     */
    public boolean unregisterClient(String pubnubChannel, Messenger client) {
        // The filtered entry is removed only when the same Messenger instance is registered for
        // the channel.
        boolean retValue = globalClients.remove(client);

        Messenger messager = filteredClients.get(pubnubChannel);
        if (messager == client) {
            retValue = ((filteredClients.remove(pubnubChannel) != null) || retValue);
        }

        return retValue;
    }

    public void clearClients() {
        filteredClients.clear();
        globalClients.clear();
    }

}
