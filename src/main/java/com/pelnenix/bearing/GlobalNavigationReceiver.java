package com.pelnenix.bearing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.eventguide.controller.EventGuideController;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import java.util.Collection;
import java.util.List;

public class GlobalNavigationReceiver extends BroadcastReceiver {
    private static final String TAG = GlobalNavigationReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent receivedIntent) {
        // Only cc-scheme VIEW intents are handled; everything else is ignored.
        if (Intent.ACTION_VIEW.equals(receivedIntent.getAction()) && "cc".equals(receivedIntent.getScheme())) {
            CCLogger.log(TAG, "onReceive", "opening nx url " + receivedIntent.getDataString());

            // Path segments are expected as application oid, event oid and optionally a section; a
            // URI with fewer than two segments is ignored.
            Uri uri = Uri.parse(receivedIntent.getDataString());
            List<String> path = uri.getPathSegments();
            String appOid = path.isEmpty() ? null : path.get(0);

            // Links for other applications are ignored without logging.
            if (path.size() > 1 && context.getString(R.string.cc_application_oid).equals(appOid)) {
                String eventOid = path.get(1);
                String nxUrl = globalUrlToNxUrl(uri);
                Event event = SyncObject.findFirstByOid(Event.class, eventOid);

                // Navigation happens only for an event that is already downloaded on the device.
                if (event != null && event.isDownloaded()) {
                    Event.setSelectedEvent(event);
                    new OpenedEvent(event).save();

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("com.pelnenix.activeEvent", event);

                    Intent i = new Intent(Intent.ACTION_MAIN);
                    i.setClass(ApplicationDelegate.getContext(), EventGuideController.class);
                    i.setData(uri);
                    // Needed because the activity is started from the application context rather
                    // than an activity.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtras(bundle);
                    i.putExtra("nx_url_to_open_next", nxUrl);
                    i.putExtra("eventOid", eventOid);
                    i.putExtra("com.pelnenix.activeEvent", event);
                    i.putExtra("com.pelnenix.extraData", bundle);

                    ApplicationDelegate.getContext().startActivity(i);
                } else {
                    CCLogger.warn(TAG, "openEventUrl", "event is not downloaded. Ignoring navigation.");
                }
            }
        }
    }

    /**
     * Converts a global navigation url to a nx url. Returns null when the url has fewer than
     * three path segments.
     */
    private String globalUrlToNxUrl(Uri u) {
        String nxUrl = null;

        if (u.getPathSegments().size() >= 3) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme("nx");
            // The last path segment becomes the authority, so any segments between the event oid
            // and the last one are dropped.
            builder.authority(u.getLastPathSegment());

            Collection<String> parameters = u.getQueryParameterNames();
            for (String parameterKey : parameters) {
                builder.appendQueryParameter(parameterKey,
                        u.getQueryParameter(parameterKey));
            }

            nxUrl = builder.build().toString();
        }

        return nxUrl;
    }

    /**
     * Returns a URL that when opened by an android device, will launch directly into a specific navigation section.
     * @param nxUrl - used to lookup that target section. Can be null
     * @param eventOid - used to open the event to open for this section
     * @return a CCNavigation URL.
     */
    public static Uri generateGlobalNavigationUri(Uri nxUrl, String eventOid) {
        Uri.Builder builder = new Uri.Builder();

        builder
                .scheme("cc")
                .authority(ApplicationDelegate.getContext().getString(R.string.cc_online_event_guide))
                .appendPath(ApplicationDelegate.getContext().getString(R.string.cc_application_oid))
                .appendPath(eventOid);

        if (nxUrl != null) {
            // The nx authority becomes a path segment, the reverse of globalUrlToNxUrl, so the two
            // conversions round-trip apart from repeated parameters.
            builder.appendPath(nxUrl.getAuthority());

            Collection<String> parameters = nxUrl.getQueryParameterNames();
            for (String parameterKey : parameters) {
                builder.appendQueryParameter(parameterKey, nxUrl.getQueryParameter(parameterKey));
            }
        }

        return builder.build();
    }
}
