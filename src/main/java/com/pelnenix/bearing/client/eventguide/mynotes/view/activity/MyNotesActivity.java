/*
 * Hosts the notes list screen and passes it the data of the intent that opened the activity. On
 * first creation, and again on every new intent, it builds a fresh list fragment and swaps it into
 * the container. The fragment's arguments hold each query parameter of the intent's data URI as a
 * string, plus all intent extras nested under one key.
 */
package com.pelnenix.bearing.client.eventguide.mynotes.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.mynotes.view.fragment.MyNotesRecyclerFragment;
import com.pelnenix.bearing.client.navigation.NavigatorUrl;
import com.pelnenix.bearing.widget.GuideActivity;

import java.util.Hashtable;

public class MyNotesActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After recreation the fragment manager restores the existing fragment, so a new one is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            openFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // openFragment reads getIntent(), so the new intent must be stored first; otherwise the
        // old parameters would be reused.
        setIntent(intent);
        openFragment();
    }

    private void openFragment() {
        Fragment frag = new MyNotesRecyclerFragment();

        String dataString = getIntent().getDataString();
        Hashtable<String, String> qMap = NavigatorUrl.parseQueryParameters(dataString);

        Bundle bundle = new Bundle();
        for (String key : qMap.keySet()) {
            bundle.putString(key, qMap.get(key));
        }

        if (getIntent().getExtras() != null) {
            bundle.putBundle("com.pelnenix.extraData", getIntent().getExtras());
        }

        frag.setArguments(bundle);

        getSupportFragmentManager().beginTransaction().replace(R.id.container, frag, "my_notes_fragment_tag").commit();
    }
}
