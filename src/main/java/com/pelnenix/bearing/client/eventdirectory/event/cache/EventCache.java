package com.pelnenix.bearing.client.eventdirectory.event.cache;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.SettingsHelper;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Singleton used to store the list of download-in-progress event information.
 */
public class EventCache {

    /**
     * Private singleton instance.
     */
    private static EventCache _instance;

    /**
     * When set, the cache is reloaded from the settings on the next access.
     */
    private boolean isDirty = false;

    /**
     * A LinkedHashMap that uses the event oid as the key and the {@link JSONObject} as the value.
     */
    private final Map<String, JSONObject> cache = Collections.synchronizedMap(new LinkedHashMap<String, JSONObject>());

    /**
     * The map is filled from the APP settings once, at construction, so the first getInstance()
     * reads the stored download list.
     */
    private EventCache() {
        restoreCache();
    }

    /**
     * Returns the Singleton instance of the cache.
     *
     * @return The Singleton instance of the cache.
     */
    public static EventCache getInstance() {
        // The check and the assignment are not synchronized, so two threads calling this at the
        // same moment can each build an instance.
        if (_instance == null) {
            _instance = new EventCache();
        }
        return _instance;
    }

    /**
     * Returns the cache.
     *
     * @return The cache defined as a Map<String, JSONObject> object with the keys being the oid of the event and the
     *         value being the appropriate event information.
     */
    public Map<String, JSONObject> getCache() {
        // Restoring only adds or overwrites entries and never clears the map, so entries removed
        // from the settings stay in memory.
        if (isDirty) {
            restoreCache();
            isDirty = false;
        }
        return cache;
    }

    /**
     * Restores the cache from the settings.
     */
    protected synchronized void restoreCache() {
        // Entries are stored under the "cachedDownloadInfo" APP setting, keyed by event oid.
        JSONObject cacheAsJSON = ((JSONObject) SettingsHelper.settingJSONForName("cachedDownloadInfo", DBContext.DBContextType.APP));
        if (cacheAsJSON != null) {
            String oid;
            JSONObject anEvent;
            Iterator<String> iterator = cacheAsJSON.keys();
            while (iterator.hasNext()) {
                oid = iterator.next();
                anEvent = cacheAsJSON.optJSONObject(oid);
                // Values that are not JSON objects are skipped instead of failing the whole
                // restore.
                if (anEvent != null) {
                    cache.put(oid, anEvent);
                }
            }
        }
    }

    /**
     * Saves the cache to the settings.
     */
    protected synchronized void save() {
        // Serialization locks the synchronized map so no other thread can change it while the
        // JSONObject copy is being built.
        synchronized (cache) {
            JSONObject cacheAsJSON = new JSONObject(cache);
            SettingsHelper.saveAppSettingValueForName(JSONObjectInstrumentation.toString(cacheAsJSON), "cachedDownloadInfo");
        }
    }

    /**
     * Adds the given event to the cached download information.
     *
     * @param event A {@link JSONObject} serialized event describing the event's name, start and end times, etc.
     * @param eventDLState The download state stored under the "flag" key of the event.
     * @return The given event, with the updated download state.
     */
    public synchronized JSONObject addEventToCache(JSONObject event, String eventDLState) {
        try {
            // The state is written into the caller's object, so the caller sees the new "flag"
            // value as well.
            event.put("flag", eventDLState);
        } catch (JSONException e) {
            // ignored
        }
        // An event without an oid is stored under the empty-string key, so all such events replace
        // one another.
        String oid = event.optString("oid");
        getCache().put(oid, event);
        save();
        return event;
    }

    /**
     * Removes the event from the cached download information based on the event's oid.
     *
     * @param oid A {@link String} of the event oid.
     */
    public synchronized void removeEventFromCache(String oid) {
        if (oid != null) {
            getCache().remove(oid);
            save();
        }
    }

    public synchronized JSONObject getCachedEvent(String eventOid) {
        JSONObject matchingEvent = getCache().get(eventOid);
        return matchingEvent;
    }
}
