package com.pelnenix.bearing.client.eventguide.sync.themesync;

import org.json.JSONObject;

/**
 * Told by the ThemeImageUpdater which theme images must be fetched and which must be removed.
 */
public interface ThemeImageUpdaterCallback {

    /**
     * @param json the theme entry of an image to download
     */
    void enqueueImage(JSONObject json);

    /**
     * @param json the theme entry of an image to delete
     */
    void removeImage(JSONObject json);
}
