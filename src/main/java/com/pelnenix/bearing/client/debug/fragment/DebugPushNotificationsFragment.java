/*
 * Formats three values from NotificationSyncHelper into debug_push_state: whether push is enabled,
 * whether it is registered, and the Android device token.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;

/**
 * Debug push screen (nx://debugPushNotifications): whether push is on and registered, and the
 * device token.
 */
public class DebugPushNotificationsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The text is built once with the view, so a registration that finishes while the screen
        // is open shows only after it is reopened.
        View view = inflater.inflate(R.layout.view_debug_items, container, false);
        ((TextView) view.findViewById(R.id.debug_text)).setText(getString(R.string.debug_push_state,
                NotificationSyncHelper.isPushEnabled(), NotificationSyncHelper.hasRegisteredForPush(),
                NotificationSyncHelper.getDeviceToken(NotificationSyncHelper.NotificationPlatform.ANDROID)));
        return view;
    }
}
