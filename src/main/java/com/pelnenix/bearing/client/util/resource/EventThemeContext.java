/*
 * Supplies the event's theme JSON as the lookup source for themed images and colors, loading it
 * lazily into the theme field inherited from ThemeContext.
 */
package com.pelnenix.bearing.client.util.resource;

import com.pelnenix.bearing.client.model.Theme;

import org.json.JSONObject;

/**
 * The theme caches of an event. Unlike the base context it has the event's theme JSON, so
 * themed images and event colors are looked up in it.
 */
public class EventThemeContext extends ThemeContext {

    /**
     * The theme JSON is read on first use and kept until clear; while the event has no theme,
     * every call tries again.
     */
    @Override
    protected JSONObject getProxyResourceCache() {
        if (theme == null) {
            theme = Theme.getThemeAsJson();
        }
        return theme;
    }
}
