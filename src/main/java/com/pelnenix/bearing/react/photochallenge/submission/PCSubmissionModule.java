/*
 * JS bridge "PhotoSubmissionModule" with a single method, finish, which broadcasts ACTION_FINISH
 * so that PCSubmissionReceiver closes the submission screen.
 */
package com.pelnenix.bearing.react.photochallenge.submission;

import android.content.Intent;

import com.pelnenix.bearing.react.ReactModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;

public class PCSubmissionModule extends ReactModule {
    public static final String NAME = "PhotoSubmissionModule";

    public PCSubmissionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void finish(){
        // setAction replaces the filter string passed to the constructor, so the intent's action
        // is ACTION_FINISH.
        sendBroadcast(new Intent(PCSubmissionReceiver.INTENT_FILTER) {{
            this.setAction(PCSubmissionReceiver.ACTION_FINISH);
        }}
        );
    }
}
