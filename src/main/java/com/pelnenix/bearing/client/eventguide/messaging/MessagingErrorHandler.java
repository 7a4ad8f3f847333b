package com.pelnenix.bearing.client.eventguide.messaging;

import android.os.Message;
import android.widget.Toast;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.ThreadSafeToast;

/**
 * Tells the user that a messaging request failed in the background; msg.obj names the channel.
 */
public class MessagingErrorHandler {

    private static final String TAG = MessagingErrorHandler.class.getSimpleName();

    public static void handleBackgroundMessagingError(MessagingServiceConnection conn, Message msg) {
        CCLogger.warn(TAG, "handleBackgroundMessagingError", "Messaging request failed for channel " + msg.obj);
        new ThreadSafeToast(com.pelnenix.bearing.R.string.messaging_errors_request_failed, Toast.LENGTH_SHORT).show();
    }
}
