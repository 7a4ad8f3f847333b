/*
 * Shows the activity feed tabs as the only content of R.id.container, built from the current
 * intent's extras. A new intent replaces the fragment with a fresh one built from the new extras.
 * Activity results are forwarded to the fragment found by "feed_fragment_tag".
 */
package com.pelnenix.bearing.client.eventguide.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views.ActivityFeedTabsFragment;
import com.pelnenix.bearing.widget.GuideActivity;

/**
 * Activity hosting a single ActivityFeedTabsFragment.
 */
public class FeedActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the existing fragment, so none is added.
        if (savedInstanceState == null) {
            openFragment();
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // Must precede openFragment, which reads its arguments from getIntent().
        setIntent(newIntent);
        openFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityFeedTabsFragment fragment = (ActivityFeedTabsFragment) getSupportFragmentManager()
                .findFragmentByTag("feed_fragment_tag");
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    private void openFragment() {
        Fragment frag = new ActivityFeedTabsFragment();
        Bundle bundle = getIntent().getExtras();
        frag.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, frag, "feed_fragment_tag").commit();
    }

}
