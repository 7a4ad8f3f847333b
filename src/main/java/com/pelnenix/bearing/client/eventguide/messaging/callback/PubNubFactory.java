package com.pelnenix.bearing.client.eventguide.messaging.callback;

import android.content.res.Resources;
import android.os.Messenger;
import android.os.RemoteException;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.messaging.api.MessagingCredentials;
import com.pelnenix.bearing.client.eventguide.messaging.service.MessagingService;
import com.pelnenix.util.CCLogger;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;

/**
 * Holds the PubNub client of the signed-in messaging user, made with the chat credentials and
 * pointed at the origin of the settings ({@code cc_pubnub_origin}, {@code cc_pubnub_secure}).
 */
public class PubNubFactory {

    private static final String TAG = PubNubFactory.class.getSimpleName();

    private static PubNub instance;

    private static String instanceUserName;

    /**
     * Makes the user's client, destroying the one there was.
     */
    public static synchronized PubNub create(String userName, MessagingCredentials credentials) {
        destroy();
        Resources resources = ApplicationDelegate.getContext().getResources();
        PNConfiguration configuration = new PNConfiguration();
        configuration.setSubscribeKey(credentials.getSubscribeKey());
        configuration.setPublishKey(credentials.getPublishKey());
        configuration.setAuthKey(credentials.getAuthKey());
        configuration.setUuid(userName);
        configuration.setOrigin(resources.getString(R.string.cc_pubnub_origin));
        configuration.setSecure(resources.getBoolean(R.bool.cc_pubnub_secure));
        instance = new PubNub(configuration);
        instanceUserName = userName;
        return instance;
    }

    /**
     * The user's client, or null when none runs for the user; the client, if any, then hears
     * that PubNub is not ready.
     */
    public static synchronized PubNub getInstance(String userName, Messenger client) {
        if (instance != null && instanceUserName.equals(userName)) {
            return instance;
        }
        if (client != null) {
            try {
                client.send(android.os.Message.obtain(null, MessagingService.MSG_PUBNUB_NOT_READY));
            } catch (RemoteException e) {
                CCLogger.error(TAG, "getInstance", "Unable to reach client", e);
            }
        }
        return null;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.unsubscribeAll();
            instance.destroy();
            instance = null;
            instanceUserName = null;
        }
    }
}
