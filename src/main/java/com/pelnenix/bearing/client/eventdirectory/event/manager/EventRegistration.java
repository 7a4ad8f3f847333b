/*
 * Each instance is bound to one event oid. register writes the current time under that oid and
 * unregister removes the key. Both go through apply, so the change is visible in memory at once
 * and reaches disk in the background.
 */
package com.pelnenix.bearing.client.eventdirectory.event.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.util.CCLogger;

/**
 * Records which events have their data on this device. The download registers an event once its
 * files have arrived; the removal unregisters it.
 *
 * The record is kept in the preferences file "pelnenix_event_registrations_&lt;app oid&gt;": one
 * entry per registered event oid, holding the time of registration (ms since the epoch).
 */
public class EventRegistration {
    private static final String TAG = EventRegistration.class.getSimpleName();

    private final String eventOid;

    public EventRegistration(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Records the event as present on this device, replacing an earlier record.
     */
    public void register() {
        // A null or empty oid is refused with a warning here, while unregister refuses it
        // silently.
        if (TextUtils.isEmpty(eventOid)) {
            CCLogger.warn(TAG, "register", "no event oid, nothing registered");
            return;
        }
        // Registering again overwrites the earlier timestamp with the current time.
        getPreferences().edit().putLong(eventOid, System.currentTimeMillis()).apply();
    }

    /**
     * Drops the record of the event.
     */
    public void unregister() {
        if (TextUtils.isEmpty(eventOid)) {
            return;
        }
        getPreferences().edit().remove(eventOid).apply();
    }

    private static SharedPreferences getPreferences() {
        Context context = ApplicationDelegate.getContext();
        // The application oid resource selects the file, so each application oid keeps its own
        // record.
        String appOid = context.getString(R.string.cc_application_oid);
        return context.getSharedPreferences(String.format("pelnenix_event_registrations_%s", appOid), Context.MODE_PRIVATE);
    }
}
