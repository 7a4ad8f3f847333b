package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.appRlu4oSX2JZ.R;

/**
 * Debug sync screen (nx://debugSync): picks a sync type in the spinner and starts it
 * (DebugSyncFragment$4).
 */
public class DebugSyncFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.view_debug_sync, container, false);
        view.findViewById(R.id.debug_sync_start).setOnClickListener(new DebugSyncFragment$4(this));
        return view;
    }
}
