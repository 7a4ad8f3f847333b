package com.pelnenix.bearing.client.eventguide.sync.themesync;

import com.pelnenix.util.JSONHelper;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Compares the themed images of the previous theme json with those of a newly received theme json. If a theme image
 * has changed, the old image is passed to the callback for removal and the new one is passed to the callback so it
 * can be requested from the backend.
 */
public class ThemeImageUpdater {
    /**
     * Held weakly so the updater never keeps its callback alive; once the callback is collected,
     * changes are still counted but nobody is notified.
     */
    private WeakReference<ThemeImageUpdaterCallback> _callback;

    protected void setCallback(ThemeImageUpdaterCallback callback) {
        _callback = new WeakReference<ThemeImageUpdaterCallback>(callback);
    }

    private ThemeImageUpdaterCallback getCallback() {
        return _callback != null ? _callback.get() : null;
    }

    /**
     * Compares the old themed images with the new ones and notifies the callback of every difference.
     * @return true if any change is detected, false otherwise
     */
    protected boolean compareAndUpdate(JSONObject rawOldThemeJson, JSONObject rawThemeJson) {
        // Union of keys from both sides, so an image present in only one json is still visited as
        // new or removed.
        Set<String> allkeys = new HashSet<String>();
        addKeys(rawOldThemeJson, allkeys);
        addKeys(rawThemeJson, allkeys);

        JSONObject newTheme = null;
        JSONObject oldTheme = null;

        int changes = 0;
        for (String key : allkeys) {
            // oldTheme and newTheme are declared outside the loop, so a null side keeps them null
            // for every key; when both are non-null they are reassigned each pass.
            if (rawOldThemeJson != null) {
                oldTheme = rawOldThemeJson.optJSONObject(key);
            }

            if (rawThemeJson != null) {
                newTheme = rawThemeJson.optJSONObject(key);
            }

            ThemeComparisonResult result = compare(oldTheme, newTheme);

            // IMAGE_CHANGED deliberately has no break: it removes the old image and then enqueues
            // the new one, counting a single change.
            switch(result) {
                case IMAGE_CHANGED:
                    if (null != getCallback()) {
                        getCallback().removeImage(oldTheme);
                    }
                    // falls through: the changed image is requested like a new one
                case NEW_IMAGE:
                    if (null != getCallback()) {
                        getCallback().enqueueImage(newTheme);
                    }
                    changes++;
                    break;

                case IMAGE_REMOVED:
                    if (null != getCallback()) {
                        getCallback().removeImage(oldTheme);
                    }
                    changes++;
                    break;

                case NO_CHANGE:
                default:
                    break;

            }
        }

        return changes > 0;
    }

    private void addKeys(JSONObject object, Set<String> allKeys) {
        if (object != null) {
            for (Iterator<?> jsonIterator = object.keys(); jsonIterator.hasNext(); ) {
                allKeys.add((String) jsonIterator.next());
            }
        }
    }

    /**
     * @param oldTheme the old theme json blob (containing all the theme information).
     * @param newTheme the new theme json blob (containing all the new theme information).
     * @return ThemeComparisonResult indicating what has changed. The differences taken into account are:
     * <ul>
     * <li> is the old theme json null? </li>
     * <li> is the new theme json null? </li>
     * <li> if both are not null, do they differ?. If so we will (in {@link #compareAndUpdate}, flag old theme for
     * deletion and reload new theme.</li>
     * </ul>
     */
    protected ThemeComparisonResult compare(JSONObject oldTheme, JSONObject newTheme) {
        if (null == oldTheme && null == newTheme) {
            return ThemeComparisonResult.NO_CHANGE;
        } else if (null != oldTheme) {
            if (null == newTheme) {
                return ThemeComparisonResult.IMAGE_REMOVED;
            } else if (JSONHelper.jsonEquals(oldTheme, newTheme)) {
                return ThemeComparisonResult.NO_CHANGE;
            } else {
                return ThemeComparisonResult.IMAGE_CHANGED;
            }
        } else {
            return ThemeComparisonResult.NEW_IMAGE;
        }
    }

    enum ThemeComparisonResult {
        NO_CHANGE,
        NEW_IMAGE,
        IMAGE_CHANGED,
        IMAGE_REMOVED
    }
}
