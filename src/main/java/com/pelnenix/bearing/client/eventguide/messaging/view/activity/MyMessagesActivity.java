/*
 * Opens one of two messaging screens inside this activity, chosen by the host part of the
 * launching intent's data URI: the inbox list or the send-message screen. The chosen fragment
 * replaces whatever is in the container, both on first creation and each time a new intent
 * arrives.
 */
package com.pelnenix.bearing.client.eventguide.messaging.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.MyMessagesRecyclerFragment;
import com.pelnenix.bearing.client.eventguide.messaging.view.fragment.SendMessageFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class MyMessagesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation the fragment manager restores the previous fragment, so opening one again
        // is skipped.
        if (savedInstanceState == null) {
            openFragment(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent is stored so later getIntent calls see it rather than the original launch
        // intent.
        setIntent(intent);
        openFragment(intent);
    }

    private void openFragment(Intent intent) {
        // Intents without a data URI open nothing.
        if (intent.getData() != null) {
            String listType = intent.getData().getHost();
            Fragment myMessagesFragment = null;
            Bundle args = new Bundle();
            if (listType.equals(getString(R.string.cc_data_host_inbox))) {
                myMessagesFragment = new MyMessagesRecyclerFragment();
                if(intent.getExtras() != null) {
                    // The inbox fragment receives all of the intent's extras, nested under one
                    // key.
                    args.putBundle("com.pelnenix.extraData", intent.getExtras());
                }
            } else if (listType.equals(getString(R.string.cc_data_host_send_message))) {
                myMessagesFragment = new SendMessageFragment();
                // The send-message fragment receives only the nested bundle stored under
                // channel_bundle, which may be absent.
                args.putBundle("com.pelnenix.extraData", intent.getBundleExtra("channel_bundle"));
            }
            // A host that matches neither string leaves the current screen untouched.
            if (myMessagesFragment != null) {
                myMessagesFragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().replace(com.pelnenix.appRlu4oSX2JZ.R.id.container, myMessagesFragment, "my_messages_fragment_tag").commit();
            }

        }
    }

}
