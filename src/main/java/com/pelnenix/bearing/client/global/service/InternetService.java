/*
 * Turns an event-fetch response body into a saved Event. Both public entry points share
 * processEventResult, which parses the body, builds the Event and carries over device-only fields
 * from any stored record with the same oid. It then saves the event and refreshes the
 * selected-event copy when it is that event. Every failure (empty body, bad JSON, no event or oid,
 * failed save) is logged and returns null, so callers need only a null check.
 */
package com.pelnenix.bearing.client.global.service;

import android.text.TextUtils;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores what the hub's event fetch (client/v3/events/{oid}) answered during a sync: the body
 * {"event":{...}} refreshes the stored event record.
 */
public class InternetService {
    private static final String TAG = InternetService.class.getSimpleName();

    private static InternetService instance;

    private InternetService() {
    }

    /**
     * Created lazily under the class lock, so concurrent first calls get the same instance.
     */
    public static synchronized InternetService getInstance() {
        if (instance == null) {
            instance = new InternetService();
        }
        return instance;
    }

    /**
     * Saves the event of a published-event fetch.
     *
     * @param response the response body
     * @return the saved event, or null when the body held no event or it could not be saved
     */
    public Event processSyncApiResult(String response) {
        return processEventResult(response, false);
    }

    /**
     * Saves the event of a preview fetch (an unpublished event seen by an admin or organizer); the
     * event stays marked as a preview.
     *
     * @param response the response body
     * @return the saved event, or null when the body held no event or it could not be saved
     */
    public Event processSyncPreviewApiResult(String response) {
        return processEventResult(response, true);
    }

    private Event processEventResult(String response, boolean preview) {
        if (TextUtils.isEmpty(response)) {
            CCLogger.warn(TAG, "processEventResult", "empty response");
            return null;
        }

        JSONObject eventJSON;
        try {
            JSONObject body = new JSONObject(response);
            // A missing or non-object "event" is not rejected here; it is left to the null or
            // empty-oid check after fromJSON.
            eventJSON = body.optJSONObject("event");
        } catch (JSONException e) {
            CCLogger.error(TAG, "processEventResult", "response is not a JSON object", e);
            return null;
        }

        Event event = Event.fromJSON(eventJSON);
        if (event == null || TextUtils.isEmpty(event.getOid())) {
            CCLogger.warn(TAG, "processEventResult", "response holds no event");
            return null;
        }

        // What only this device knows is kept: whether the event's data is downloaded, and the
        // secret of a locked event (the server does not send it back).
        Event stored = SyncObject.findFirstByOid(Event.class, event.getOid());
        if (stored != null) {
            // A stored null counts as not downloaded.
            event.setIsDownloaded(Boolean.TRUE.equals(stored.isDownloaded()));
            if (TextUtils.isEmpty(event.getEventSecret())) {
                event.setEventSecret(stored.getEventSecret());
            }
        }
        if (preview) {
            // Only ever sets the flag; a published fetch keeps whatever preview value fromJSON
            // gave.
            event.setPreview(true);
        }
        event.setUpdatedBy("S");

        // A return of -1 is the only failure checked; any other value counts as saved.
        if (event.save() == -1) {
            CCLogger.error(TAG, "processEventResult", "failed to save event " + event.getOid());
            return null;
        }

        // The selected event is held as a copy; refresh it so that screens see the new record.
        if (event.getOid().equals(Event.getSelectedEventOid())) {
            // Reads the record back so the selected copy matches what is stored; the in-memory
            // event is the fallback if the read finds nothing.
            Event saved = SyncObject.findFirstByOid(Event.class, event.getOid());
            Event.updateSelectedEvent(saved != null ? saved : event);
        }

        return event;
    }
}
