/*
 * Hosts the "PhotoSubmission" React screen, passing it a copy of the launching intent's extras
 * (name, score and image from PCReminderActivity) as initial properties; PCSubmissionReceiver
 * closes it on request.
 */
package com.pelnenix.bearing.react.photochallenge.submission;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.react.ReactActivity;
import com.pelnenix.bearing.react.ReactBroadcastReceiver;

public class PCSubmissionActivity extends ReactActivity {

    private PCSubmissionReceiver receiver;
    private Bundle initialProperties;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the bundle is already set when the base onCreate runs;
        // with no extras, initialProperties stays null.
        setupInitialProperties(getIntent());
        super.onCreate(savedInstanceState);
        showUpButton();
        receiver = new PCSubmissionReceiver(this);
    }

    @Override
    public String getModuleName() {
        return "PhotoSubmission";
    }

    @Override
    protected ReactBroadcastReceiver getMessageReceiver() {
        return receiver;
    }

    @Override
    protected Bundle getInitialProperties() {
        return initialProperties;
    }

    private void setupInitialProperties(Intent intent) {
        Bundle bundle = intent.getExtras();
        if(bundle != null) {
            initialProperties = new Bundle(bundle);
        }
    }
}
