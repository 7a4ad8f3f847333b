package com.pelnenix.bearing.client.util;

import android.content.Intent;

public class IntentExtras {

    /**
     * Null-safe function for getting a string from an intent
     *
     * @param intent The intent to get the string from
     * @param key    The key for the string in the intent
     * @return The string that was inside the intent. Returns null if the intent is null
     */
    public static String safeGetString(Intent intent, String key) {
        // A null key or a missing extra also returns null, through getStringExtra.
        if (intent != null) {
            return intent.getStringExtra(key);
        } else {
            return null;
        }
    }
}
