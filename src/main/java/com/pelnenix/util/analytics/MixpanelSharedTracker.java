/*
 * Adapts a MixpanelAPI client to the SharedTracker interface by forwarding each call with its
 * arguments unchanged, so any buffering, sending or identity handling belongs to the client.
 */
package com.pelnenix.util.analytics;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONObject;

public class MixpanelSharedTracker implements SharedTracker {
    /**
     * Package-private and not final; each method reads it at the moment it is called.
     */
    MixpanelAPI api;

    public MixpanelSharedTracker(MixpanelAPI api) {
        this.api = api;
    }

    @Override
    public void registerSuperProperties(JSONObject superProperties) {
        api.registerSuperProperties(superProperties);
    }

    @Override
    public void unregisterSuperProperty(String superPropertyName) {
        api.unregisterSuperProperty(superPropertyName);
    }

    @Override
    public void track(String eventName, JSONObject properties) {
        api.track(eventName, properties);
    }

    @Override
    public void identify(String accountId) {
        api.identify(accountId);
    }

    @Override
    public void identifyPeople(String accountId) {
        // Goes through the client's People API, unlike identify, which calls the top-level client.
        api.getPeople().identify(accountId);
    }

    @Override
    public void flush() {
        api.flush();
    }

}
