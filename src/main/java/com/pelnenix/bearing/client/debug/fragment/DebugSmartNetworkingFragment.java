/*
 * Adds one button per entry of TOOL_URLS, titled from the debug_smart_networking_tools string
 * array at the same index, each opening its nx url through IntentBuilder.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.navigation.access.IntentBuilder;

/**
 * The additional tools (nx://debugSmartNetworking): the beacon screens of nearby-device networking,
 * each a button that opens it.
 */
public class DebugSmartNetworkingFragment extends Fragment {

    /**
     * Index i pairs with title i of debug_smart_networking_tools, so that array must list titles
     * in this order and have at least this many entries.
     */
    private static final String[] TOOL_URLS = {"nx://beacons", "nx://beaconTriggers"};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_items, container, false);
        ((TextView) view.findViewById(R.id.debug_text)).setText(R.string.diagnostic_tools_debug_additions_additional_description);
        String[] titles = getResources().getStringArray(R.array.debug_smart_networking_tools);
        ViewGroup items = (ViewGroup) view.findViewById(R.id.debug_items);
        for (int i = 0; i < TOOL_URLS.length; i++) {
            // Copied to a final local so the anonymous listener captures this iteration's url.
            final String url = TOOL_URLS[i];
            Button button = new Button(getActivity());
            button.setText(titles[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clicked) {
                    // The intent is built at click time from the activity the fragment has then.
                    startActivity(new IntentBuilder().buildBaseActivityIntentFromNxUrl(getActivity(), url));
                }
            });
            items.addView(button);
        }
        return view;
    }
}
