package com.pelnenix.bearing.client.eventguide.detail.alertbanner;

import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

/**
 * This class will handle the storing and retrieving of a boolean representing if an alert banner has been dismissed or not. This
 * uses the preferences helper to actually persist the dismissed state.
 */
public class AlertBannerManager {

    /**
     * Dismissed flags are stored per event, so the same uniqueId under a different eventOid is a
     * separate flag.
     */
    private String eventOid;

    public AlertBannerManager(String eventOid) {
        this.eventOid = eventOid;
    }

    public boolean hasBeenDismissed(String uniqueId) {
        return PreferencesHelper.getBooleanUserOneTimePreferenceForEvent(eventOid, uniqueId);
    }

    /**
     * Only ever sets the flag to true; nothing here clears a dismissal once stored.
     */
    public void setDismissed(String uniqueId) {
        PreferencesHelper.setBooleanUserOneTimePreferenceForEvent(eventOid, uniqueId, true);
    }
}
