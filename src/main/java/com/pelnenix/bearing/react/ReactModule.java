package com.pelnenix.bearing.react;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * A base class for {@link ReactContextBaseJavaModule} which holds all the common functions we need other react modules
 * to have.
 */
abstract public class ReactModule extends ReactContextBaseJavaModule {

    @Override
    abstract public String getName();

    public ReactModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Send a local broadcast to any activities which might be waiting for them.
     *
     * @param intent {@link Intent} with which we can send the information about what is going on in the react module.
     */
    protected void sendBroadcast(Intent intent) {
        // The application context ties the broadcast to no single activity. A local broadcast
        // stays inside this process.
        LocalBroadcastManager.getInstance(getReactApplicationContext().getApplicationContext()).sendBroadcast(intent);
    }
}
