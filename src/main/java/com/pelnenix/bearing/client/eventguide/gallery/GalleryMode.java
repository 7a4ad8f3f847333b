/*
 * Maps a string to a gallery mode, ignoring case, and returns null for a null or unrecognised
 * value. For example, "grid" becomes GRID. Locale.US keeps upper-casing the same on every device
 * locale.
 */
package com.pelnenix.bearing.client.eventguide.gallery;

import java.util.Locale;

public enum GalleryMode {
    DETAIL, GRID;

    public static GalleryMode fromString(String stringVal) {
        GalleryMode mode = null;
        if (stringVal != null) {
            if (GalleryMode.DETAIL.toString().equals(stringVal.toUpperCase(Locale.US))) {
                mode = GalleryMode.DETAIL;
            } else if (GalleryMode.GRID.toString().equals(stringVal.toUpperCase(Locale.US))) {
                mode = GalleryMode.GRID;
            }
        }
        return mode;
    }
}
