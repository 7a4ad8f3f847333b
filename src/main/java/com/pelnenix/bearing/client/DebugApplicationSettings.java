/*
 * Keeps per-app, locally stored overrides for a fixed list of debug feature flags. Static setup
 * loads each listed flag from a SharedPreferences file, defaulting to its configured value, plus a
 * master overrideFlags switch. ApplicationSettings.isFeatureEnabled consults isOverridable and
 * isOverriddenFeatureEnabled before falling back to configuration. Changes made through the
 * setters stay in memory until save() writes them back.
 */
package com.pelnenix.bearing.client;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugApplicationSettings
{
    /**
     * Holds the current value of every listed flag after class setup, plus any name later passed
     * to overrideFeatureFlag.
     */
    private static HashMap<String, Boolean> debugFlags = new HashMap<String, Boolean>();
    // debug flags must be listed here to be overridden
    public static List<String> debugFeatureNames = new ArrayList<String>();
    /**
     * This block must stay above the one that reads preferences: static initializers run in source
     * order, and the later block iterates this list.
     */
    static
    {
        // clean up other references when debug flags get added or removed!!!!!
        debugFeatureNames.add("updated_schedule_format");
        debugFeatureNames.add("custom_attendee_fields");
        debugFeatureNames.add("login_update");
        debugFeatureNames.add("game");
        debugFeatureNames.add("diagnostic_tool");
        debugFeatureNames.add("login_inactivity_timeout");
        debugFeatureNames.add("live_qa");
        debugFeatureNames.add("version_checker");
        debugFeatureNames.add("schedule_icons");
        debugFeatureNames.add("activity_feed_comments");
        debugFeatureNames.add("activity_feed_flagging");
        debugFeatureNames.add("session_rules");
        debugFeatureNames.add("sponsorship");
        debugFeatureNames.add("limited_content_client_apps");
        debugFeatureNames.add("travel_data");
        debugFeatureNames.add("session_capacity");
        debugFeatureNames.add("enhanced_dir_app");
        debugFeatureNames.add("attendee_set_up");
        debugFeatureNames.add("appt_integ_accept_decline");
        debugFeatureNames.add("attendee_profile");
        debugFeatureNames.add("photo_challenge");
        debugFeatureNames.add("event_groups");
        debugFeatureNames.add("social_content_share");
        debugFeatureNames.add("social_event_feed_share");
        debugFeatureNames.add("ext_appts_option");
    }

    public static final SharedPreferences SHARED_PREFERENCES;

    /**
     * Boxed, but the static block sets it during class setup, so unboxing in getOverrideFlags and
     * isOverridable sees a value.
     */
    private static Boolean overrideFlags;

    public static void setOverrideFlags(boolean flag)
    {
        overrideFlags = flag;
    }

    public static boolean getOverrideFlags()
    {
        return overrideFlags;
    }

    public static boolean isOverridable(String flag)
    {
        // With the master switch off, no flag is overridable and ApplicationSettings uses
        // configured values even for listed names.
        return overrideFlags && debugFeatureNames.contains(flag);
    }

    public static void overrideFeatureFlag(String flag, boolean newValue)
    {
        // Only changes memory; save() persists it, and save writes only names in
        // debugFeatureNames.
        debugFlags.put(flag, newValue);
    }

    public static boolean isOverriddenFeatureEnabled(String flag)
    {
        Boolean ret = debugFlags.get(flag);
        // An unknown name reads as false rather than falling back to configuration.
        return ret != null ? ret : false;
    }

    static
    {
        // Loading calls ApplicationSettings.isConfiguredFeatureEnabled and
        // ApplicationDelegate.getAppOid, so the class must first be touched after the application
        // context is available. Example: "game" with no stored entry starts with whatever
        // R.array.enabled_features says.
        SHARED_PREFERENCES = getSharedPrefs();
        for (String feature : debugFeatureNames)
            debugFlags.put(feature, SHARED_PREFERENCES.getBoolean(feature,
                    ApplicationSettings.isConfiguredFeatureEnabled(feature)));
        overrideFlags = SHARED_PREFERENCES.getBoolean("overrideFlags", false);
    }

    // Per-app preferences file keyed by the app oid
    private static SharedPreferences getSharedPrefs()
    {
        String appOid = ApplicationDelegate.getAppOid();
        // MODE_PRIVATE keeps the file to this app; a different app oid gives a separate file and
        // separate overrides.
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", appOid), Context.MODE_PRIVATE);
    }

    public static void save()
    {
        SharedPreferences.Editor ed = SHARED_PREFERENCES.edit();
        ed.putBoolean("overrideFlags", overrideFlags);
        for (String feature : debugFeatureNames)
            ed.putBoolean(feature, isOverriddenFeatureEnabled(feature));
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so save returns before the write finishes.
        ed.apply();
    }
}
