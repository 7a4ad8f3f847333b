/*
 * Opens a single debug screen chosen by the host part of the launching Intent's data URI. The host
 * is compared in turn with a string resource for each debug screen. The matching fragment receives
 * the Intent's extras as its arguments and replaces whatever is in the container view, under a
 * fixed tag.
 */
package com.pelnenix.bearing.client.debug;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.debug.fragment.DebugDatabaseFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugFeatureFlagsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugGameFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperPrototype;
import com.pelnenix.bearing.client.debug.fragment.DebugImageCropperResultFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugPushNotificationsFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSmartNetworkingFragment;
import com.pelnenix.bearing.client.debug.fragment.DebugSyncFragment;
import com.pelnenix.bearing.client.debug.fragment.DiagnosticFragment;
import com.pelnenix.bearing.widget.GuideActivity;

public class DebugActivity extends GuideActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Runs only on first creation. After a configuration change, the fragment manager restores
        // the existing fragment, and replacing it here would build a second, fresh one.
        if (savedInstanceState == null) {

            String type = getIntent().getData().getHost();

            Fragment frag = null;

            // The first match wins, and the comparison is exact and case-sensitive.
            if (type.equals(getString(R.string.cc_data_host_debug))) {
                frag = new DiagnosticFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_smart_networking))) {
                frag = new DebugSmartNetworkingFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_database))) {
                frag = new DebugDatabaseFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_push_notifications))) {
                frag = new DebugPushNotificationsFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_feature_flags))) {
                frag = new DebugFeatureFlagsFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_game))) {
                frag = new DebugGameFragment();
            }
            else if (type.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype))) {
                frag = new DebugImageCropperPrototype();
            }
            else if (type.equals(getString(R.string.cc_data_host_debug_image_cropper_prototype_result))) {
                frag = new DebugImageCropperResultFragment();
            }
            else if(type.equals(getString(R.string.cc_data_host_debug_sync))) {
                frag = new DebugSyncFragment();
            }

            // An unrecognised host leaves frag null, so the activity adds no fragment.
            if(frag != null) {
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // Extras go to the fragment unchanged, so any fragment-specific parameters
                    // must travel in the launching Intent.
                    frag.setArguments(extras);
                }
                FragmentManager fm = getSupportFragmentManager();
                // The fixed tag lets other code look this fragment up with findFragmentByTag.
                fm.beginTransaction().replace(com.pelnenix.appRlu4oSX2JZ.R.id.container,frag,"debug_fragment_tag").commit();
            }

        }
    }
}
