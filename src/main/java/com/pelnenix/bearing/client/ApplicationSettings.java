package com.pelnenix.bearing.client;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.global.helper.PreferencesHelper;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings
{
    public static boolean inTest = false;
    private static Map<String, Boolean> testingFeatures = new HashMap<String, Boolean>();

    /**
     * Case-insensitive match on the trimmed names; a null list means disabled.
     */
    static boolean isFeatureEnabled(String featureName, String[] features)
    {
        boolean enabled = false;

        if (features != null)
        {
            for (String feature : features)
            {
                if (feature.trim().equalsIgnoreCase(featureName))
                {
                    enabled = true;
                    break;
                }
            }
        }

        return enabled;
    }

    public static boolean isConfiguredFeatureEnabled(String featureName)
    {
        // Reads the build-time list of enabled features from resources.
        String[] features = ApplicationDelegate.getContext().getResources().getStringArray(R.array.enabled_features);
        return isFeatureEnabled(featureName, features);
    }

    /**
     * Order of checks: test overrides come first, then screenshot mode forces game and
     * version_checker off, then debug overrides, then the configured list.
     */
    public static boolean isFeatureEnabled(String featureName)
    {
        boolean enabled = false;

        if (inTest)
        {
            if (testingFeatures.containsKey(featureName))
                enabled = testingFeatures.get(featureName);
        }
        // Screenshot scenarios: disable game and version checker no matter whether or not they are enabled by the client
        else if ("game".equals(featureName) && PreferencesHelper.getIsScreenshotMode())
            enabled = false;
        // Screenshot scenarios: disable game and version checker no matter whether or not they are enabled by the client
        else if ("version_checker".equals(featureName) && PreferencesHelper.getIsScreenshotMode())
            enabled = false;
        // If override flag is set and the feature is a debug feature, use the override value rather than the configured value.
        // If the override flag isn't set, use the configured value.
        else if (DebugApplicationSettings.isOverridable(featureName))
            enabled = DebugApplicationSettings.isOverriddenFeatureEnabled(featureName);
        else
            enabled = isConfiguredFeatureEnabled(featureName);

        return enabled;
    }
}
