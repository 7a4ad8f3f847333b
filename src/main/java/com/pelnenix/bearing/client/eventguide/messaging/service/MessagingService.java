package com.pelnenix.bearing.client.eventguide.messaging.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.gson.JsonParser;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventguide.messaging.PendingNotificationsCount;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingAPI;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingChannel;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingSubscriptions;
import com.pelnenix.bearing.client.eventguide.messaging.callback.PubNubFactory;
import com.pelnenix.bearing.client.eventguide.messaging.callback.SubPnCallback;
import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.HistoryMessage;
import com.pelnenix.bearing.client.eventguide.messaging.model.Message;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessageHistory;
import com.pelnenix.bearing.client.eventguide.messaging.model.MessagingServiceModel;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PubNub;
import com.pubnub.api.models.consumer.history.PNHistoryResult;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Bound service that keeps the PubNub client of the signed-in user: it reads the chat
 * subscriptions and credentials from the chat server, subscribes to the user's channels, has
 * {@link SubPnCallback} relay incoming chat messages to the registered clients, counts the unread
 * ones for the badge and answers the clients' history and send requests.
 * Clients talk to it through {@link com.pelnenix.bearing.client.eventguide.messaging.MessagingServiceConnection}.
 */
public class MessagingService extends Service {

    private static final String TAG = MessagingService.class.getSimpleName();

    /** Requests from clients; obj as noted. */
    public static final int MSG_REGISTER_CLIENT = 100;          // channel, null for all
    public static final int MSG_UNREGISTER_CLIENT = 101;        // channel, null for all
    public static final int MSG_REQUEST_HISTORY = 102;          // FilterMessage
    public static final int MSG_FETCH_LAST_MESSAGES = 103;
    public static final int MSG_DIRECT_MESSAGE_OPEN = 104;      // channel
    public static final int MSG_DIRECT_MESSAGE_CLOSE = 105;
    public static final int MSG_START_RECEIVING = 106;          // channel
    public static final int MSG_STOP_RECEIVING = 107;           // channel
    public static final int MSG_SEND_MESSAGE = 108;             // Message

    /** Answers to clients; 109 and 115 are the codes SubPnCallback and MessagingServiceModel send. */
    public static final int MSG_MESSAGE_RECEIVED = 109;         // Message
    public static final int MSG_HISTORY_SUCCESS = 110;          // HistoryMessage
    public static final int MSG_HISTORY_FAILED = 111;           // channel
    public static final int MSG_PUBNUB_NOT_READY = 112;
    public static final int MSG_PUBNUB_STARTED = 113;
    public static final int MSG_REGISTER_SUCCESS = 115;         // channel

    /**
     * Hears every chat message the service receives, before it is relayed to clients.
     */
    public interface IOnMessageReceived {
        void onMessageReceived(Message msg, String channel);
    }

    private final MessagingServiceModel serviceModel = new MessagingServiceModel();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            handleRequest(msg);
            return true;
        }
    }));

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Clients told that PubNub is not ready; they hear MSG_PUBNUB_STARTED later. */
    private final List<Messenger> waitingClients = new ArrayList<>();

    private volatile PubNub pubNub;

    private volatile MessagingSubscriptions subscriptions;

    private String openDirectChannel;

    /** A message from someone else, on a channel not open on screen, is one more unread message. */
    private final IOnMessageReceived onMessageReceived = new IOnMessageReceived() {
        @Override
        public void onMessageReceived(Message msg, String channel) {
            try {
                if (!channel.equals(openDirectChannel) && !User.getInstance().getOid().equals(msg.getSenderOid())) {
                    PendingNotificationsCount.getInstance().increment(channel);
                }
            } catch (JSONException e) {
                CCLogger.error(TAG, "onMessageReceived", "Unable to read the sender", e);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                startPubNub();
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceModel.clearClients();
        executor.shutdownNow();
        pubNub = null;
        PubNubFactory.destroy();
    }

    /**
     * Runs on the executor: without a signed-in user or subscriptions the service stays without
     * a client.
     */
    private void startPubNub() {
        if (!AuthenticationHelper.isAuthenticated()) {
            return;
        }
        MessagingSubscriptions subs = new MessagingAPI().getSubscriptions();
        MessagingCredentials credentials = subs != null ? subs.getCredentials() : null;
        if (credentials == null || credentials.getSubscribeKey() == null) {
            CCLogger.warn(TAG, "startPubNub", "No messaging subscriptions, messaging stays off.");
            return;
        }
        serviceModel.setUserName(User.getInstance().getOid());
        PubNub client = PubNubFactory.create(serviceModel.getUserName(), credentials);
        client.addListener(new SubPnCallback(serviceModel, onMessageReceived, null));
        List<String> channels = new ArrayList<>(subs.getChannels().keySet());
        if (subs.getTargetedChannel() != null) {
            channels.add(subs.getTargetedChannel());
        }
        if (!channels.isEmpty()) {
            client.subscribe().channels(channels).execute();
        }
        subscriptions = subs;
        pubNub = client;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Messenger waiting : waitingClients) {
                    reply(waiting, MSG_PUBNUB_STARTED, null);
                }
                waitingClients.clear();
            }
        });
    }

    private void handleRequest(android.os.Message msg) {
        final Messenger client = msg.replyTo;
        final Object obj = msg.obj;
        switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                if (pubNub == null) {
                    if (!waitingClients.contains(client)) {
                        waitingClients.add(client);
                    }
                    reply(client, MSG_PUBNUB_NOT_READY, null);
                } else {
                    serviceModel.registerClient((String) obj, client);
                }
                break;
            case MSG_UNREGISTER_CLIENT:
                waitingClients.remove(client);
                serviceModel.unregisterClient((String) obj, client);
                break;
            case MSG_REQUEST_HISTORY:
                final FilterMessage filter = (FilterMessage) obj;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        fetchHistory(client, filter.channel, filter.filterType, 1);
                    }
                });
                break;
            case MSG_FETCH_LAST_MESSAGES:
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        MessagingSubscriptions subs = subscriptions;
                        if (subs == null) {
                            reply(client, MSG_HISTORY_FAILED, null);
                            return;
                        }
                        List<String> channels = new ArrayList<>(subs.getChannels().keySet());
                        if (channels.isEmpty()) {
                            reply(client, MSG_HISTORY_SUCCESS, null);
                        }
                        for (String channel : channels) {
                            fetchHistory(client, channel, 2, channels.size());
                        }
                    }
                });
                break;
            case MSG_DIRECT_MESSAGE_OPEN:
                openDirectChannel = (String) obj;
                PendingNotificationsCount.getInstance().reset(openDirectChannel);
                break;
            case MSG_DIRECT_MESSAGE_CLOSE:
                openDirectChannel = null;
                break;
            case MSG_START_RECEIVING:
                serviceModel.addClient((String) obj, client);
                break;
            case MSG_STOP_RECEIVING:
                serviceModel.unregisterClient((String) obj, client);
                break;
            case MSG_SEND_MESSAGE:
                final Message message = (Message) obj;
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        publish(message);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Filter type 2 asks for the last message only, any other type for the whole conversation.
     */
    private void fetchHistory(Messenger client, String channel, int filterType, int totalChannels) {
        PubNub client0 = pubNub;
        if (client0 == null || channel == null) {
            reply(client, MSG_HISTORY_FAILED, channel);
            return;
        }
        try {
            PNHistoryResult result = client0.history().channel(channel).count(filterType == 2 ? 1 : 100).sync();
            HistoryMessage historyMessage = new HistoryMessage();
            historyMessage.filterType = filterType;
            historyMessage.history = new MessageHistory(channel, result);
            MessagingSubscriptions subs = subscriptions;
            historyMessage.messageChannel = subs != null ? subs.getChannels().get(channel) : null;
            historyMessage.totalChannels = totalChannels;
            reply(client, MSG_HISTORY_SUCCESS, historyMessage);
        } catch (Exception e) {
            CCLogger.error(TAG, "fetchHistory", "Unable to fetch history of channel " + channel, e);
            reply(client, MSG_HISTORY_FAILED, channel);
        }
    }

    private void publish(Message message) {
        PubNub client = pubNub;
        if (client == null) {
            CCLogger.warn(TAG, "publish", "Messaging is not started, message dropped.");
            return;
        }
        try {
            client.publish().channel(message.getChannel()).message(JsonParser.parseString(message.toString())).sync();
        } catch (Exception e) {
            CCLogger.error(TAG, "publish", "Unable to publish message", e);
        }
    }

    private void reply(Messenger client, int what, Object obj) {
        if (client != null) {
            try {
                client.send(android.os.Message.obtain(null, what, obj));
            } catch (RemoteException e) {
                CCLogger.error(TAG, "reply", "Unable to reach client", e);
            }
        }
    }
}
