package com.pelnenix.bearing.client.eventguide.messaging;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.client.eventguide.messaging.model.FilterMessage;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;

/**
 * A screen's binding to the {@link MessagingService}: requests go to the service as Messenger
 * messages, and the service's answers reach the {@link MessagingListener} on the main thread.
 */
public class MessagingServiceConnection implements ServiceConnection {

    private static final String TAG = MessagingServiceConnection.class.getSimpleName();

    /**
     * What a screen hears from the messaging service.
     */
    public interface MessagingListener {

        /** A chat message arrived; msg.obj is the messaging model Message. */
        void handleReceiveMessage(MessagingServiceConnection conn, Message msg);

        /** The client is registered; msg.obj is the channel name, null for all channels. */
        void handleRegisterSuccess(MessagingServiceConnection conn, Message msg);

        /** The service has no messaging client yet; handlePubnubStarted follows when it has. */
        void handlePubnubNotReady(MessagingServiceConnection connection);

        void handlePubnubStarted(MessagingServiceConnection connection);

        /**
         * A history request finished; on success msg.obj is a HistoryMessage, otherwise the
         * channel name (or null).
         */
        void handleFetchHistory(boolean success, MessagingServiceConnection conn, Message msg);
    }

    private Messenger service;

    private MessagingListener listener;

    /**
     * Run once when the service is bound.
     */
    private Runnable doAfterConnect;

    private final Messenger replyTo = new Messenger(new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            dispatch(msg);
            return true;
        }
    }));

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = new Messenger(binder);
        Runnable action = doAfterConnect;
        doAfterConnect = null;
        if (action != null) {
            action.run();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public boolean isConnected() {
        return service != null;
    }

    public void setDoAfterConnect(Runnable doAfterConnect) {
        this.doAfterConnect = doAfterConnect;
    }

    public void setListener(MessagingListener listener) {
        this.listener = listener;
    }

    public void registerClient(String channel) {
        send(MessagingService.MSG_REGISTER_CLIENT, channel);
    }

    public void registerClientAllChannels() {
        send(MessagingService.MSG_REGISTER_CLIENT, null);
    }

    public void unregisterClient(String channel) {
        send(MessagingService.MSG_UNREGISTER_CLIENT, channel);
    }

    public void unregisterClientAllChannels() {
        send(MessagingService.MSG_UNREGISTER_CLIENT, null);
    }

    public void requestHistory(FilterMessage filter) {
        send(MessagingService.MSG_REQUEST_HISTORY, filter);
    }

    /**
     * Asks for the last message of every subscribed channel; each arrives as its own history.
     */
    public void fetchLastMessageHistories() {
        send(MessagingService.MSG_FETCH_LAST_MESSAGES, null);
    }

    /**
     * Marks the channel as the conversation on screen, so its messages raise no notification.
     */
    public void directMessageOpen(String channel) {
        send(MessagingService.MSG_DIRECT_MESSAGE_OPEN, channel);
    }

    public void closeDirectMessage() {
        send(MessagingService.MSG_DIRECT_MESSAGE_CLOSE, null);
    }

    public void startReceivingMessages(String channel) {
        send(MessagingService.MSG_START_RECEIVING, channel);
    }

    public void stopReceivingMessages(String channel) {
        send(MessagingService.MSG_STOP_RECEIVING, channel);
    }

    /**
     * @return false when the message could not be handed to the service
     */
    public boolean sendMessage(String channel, String text, String senderOid, String receiverOid, String eventOid) {
        try {
            com.pelnenix.bearing.client.eventguide.messaging.model.Message message =
                    new com.pelnenix.bearing.client.eventguide.messaging.model.Message(channel, text, senderOid, receiverOid, System.currentTimeMillis(), eventOid);
            return send(MessagingService.MSG_SEND_MESSAGE, message);
        } catch (JSONException e) {
            CCLogger.error(TAG, "sendMessage", "Unable to build message", e);
            return false;
        }
    }

    private boolean send(int what, Object obj) {
        if (service == null) {
            CCLogger.warn(TAG, "send", "Messaging service not bound, dropping request " + what);
            return false;
        }
        Message msg = Message.obtain(null, what, obj);
        msg.replyTo = replyTo;
        try {
            service.send(msg);
            return true;
        } catch (RemoteException e) {
            CCLogger.error(TAG, "send", "Unable to reach messaging service", e);
            return false;
        }
    }

    private void dispatch(Message msg) {
        if (listener == null) {
            return;
        }
        switch (msg.what) {
            case MessagingService.MSG_MESSAGE_RECEIVED:
                listener.handleReceiveMessage(this, msg);
                break;
            case MessagingService.MSG_REGISTER_SUCCESS:
                listener.handleRegisterSuccess(this, msg);
                break;
            case MessagingService.MSG_PUBNUB_NOT_READY:
                listener.handlePubnubNotReady(this);
                break;
            case MessagingService.MSG_PUBNUB_STARTED:
                listener.handlePubnubStarted(this);
                break;
            case MessagingService.MSG_HISTORY_SUCCESS:
                listener.handleFetchHistory(true, this, msg);
                break;
            case MessagingService.MSG_HISTORY_FAILED:
                listener.handleFetchHistory(false, this, msg);
                break;
            default:
                break;
        }
    }
}
