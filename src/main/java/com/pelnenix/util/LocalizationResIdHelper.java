package com.pelnenix.util;

import android.content.res.Resources;

import com.pelnenix.bearing.client.ApplicationDelegate;

public class LocalizationResIdHelper {

    private final String prefixForEntityName;

    public LocalizationResIdHelper(String entityName) {
        prefixForEntityName = entityName + "_";
    }

    /**
     * Return the string resource id for this entityName and id
     * If a string resource does not exist, return 0
     *
     * @return The resource id for this entity
     */
    public int getStringResId(Resources resources, String id) {
        // Looks up the string resource named "<entityName>_<id>" in the app's own package.
        // getIdentifier returns 0 when there is none, so callers must check for 0.
        return resources.getIdentifier(prefixForEntityName + id, "string",
                ApplicationDelegate.getContext().getPackageName());
    }
}
