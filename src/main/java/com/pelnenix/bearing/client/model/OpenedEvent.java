/*
 * Persists the currently opened event in app-private SharedPreferences and reads it back. save()
 * parses the held JSON into an Event and writes selected fields plus the raw JSON. Every getter
 * reads from preferences, never from eventJSON, so any instance, including one made with the
 * no-argument constructor, sees whatever was last saved. The lite checks combine a global feature
 * flag with the saved content mode.
 */
package com.pelnenix.bearing.client.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenedEvent {

    /**
     * Read only by save(); the getters never consult it.
     */
    protected JSONObject eventJSON;

    public OpenedEvent(JSONObject eventJSON) {
        this.eventJSON = eventJSON;
    }

    public OpenedEvent(Event event) {
        this.eventJSON = event.toJSON();
    }

    public OpenedEvent() {
    }

    /**
     * Does nothing when the JSON is null or does not yield an Event. apply() writes to disk in the
     * background but updates the in-memory values at once, so getters see the new values
     * immediately. A null string value removes its key.
     */
    public void save() {
        if (eventJSON != null) {
            Event event = Event.fromJSON(eventJSON);
            if (event != null) {
                SharedPreferences prefs = getPreferences();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("oid", event.getOid());
                editor.putString("short_name", event.getShortName());
                editor.putString("name", event.getName());
                List<String> featuresList = event.getFeatures();
                // Storing the features as a set drops their order and any duplicates.
                Set<String> featuresSet = new HashSet<>(featuresList);
                editor.putStringSet("features", featuresSet);
                editor.putString("json", JSONObjectInstrumentation.toString(eventJSON));
                editor.putString("game_settings_url", event.getGameSettingsUrl());
                editor.putString("sync_url", event.getSyncUrl());
                editor.putString("default_home", event.getDefaultHome());
                editor.putString("content_mode", event.getContentMode());
                editor.apply();
            }
        }
    }

    public String getOid() {
        return getPreferences().getString("oid", null);
    }

    public String getShortName() {
        return getPreferences().getString("short_name", null);
    }

    public String getName() {
        return getPreferences().getString("name", null);
    }

    /**
     * Returns false when no features have been saved.
     */
    public boolean isFeatureEnabled(Event.Feature feature) {
        Set<String> features = getPreferences().getStringSet("features", null);
        return features != null && features.contains(feature.value());
    }

    public JSONObject getJSON() {
        JSONObject object = null;
        String json = getPreferences().getString("json", null);
        // A missing or unparsable stored string yields null, and parse errors are swallowed.
        if (!TextUtils.isEmpty(json)) {
            try {
                object = JSONObjectInstrumentation.init(json);
            } catch (JSONException e) {
                // Ignore
            }
        }
        return object;
    }

    public String getGameSettingsUrl() {
        return getPreferences().getString("game_settings_url", null);
    }

    public String getSyncUrl() {
        return getPreferences().getString("sync_url", null);
    }

    public String getDefaultHome() {
        return getPreferences().getString("default_home", null);
    }

    public String getContentMode() {
        // Defaults to "standard" when no content mode is stored.
        return getPreferences().getString("content_mode", "standard");
    }

    /**
     * Returns true only when the global "limited_content_client_apps" flag is on and the saved
     * mode is exactly "limited". For example, the mode "limited" with the flag off gives false.
     */
    public boolean isLite() {
        if (!ApplicationSettings.isFeatureEnabled("limited_content_client_apps")) {
            return false;
        }

        String contentMode = getContentMode();
        return "limited".equals(contentMode);
    }

    /**
     * This check and the three after it are all the inverse of isLite.
     */
    public boolean isLoginEnabled() {
        return !isLite();
    }

    public boolean isMyStuffEnabled() {
        return !isLite() ;
    }

    public boolean isBadgesEnabled() {
        return !isLite();
    }

    public boolean isAllSocialEnabled() {
        return !isLite();
    }

    /**
     * Removes every key in the file, including keys that save() did not write.
     */
    public void clear() {
        SharedPreferences prefs = getPreferences();
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller must hold a
     * strong reference for the listener to keep firing.
     */
    public void registerChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The file name embeds the application oid from resources, so all instances in the app share
     * one store. The preferences are looked up again on each call.
     */
    protected SharedPreferences getPreferences() {
        final String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(
                String.format("pelnenix_app_%s_openedevent_preferences", appOid), Context.MODE_PRIVATE);
    }

}
