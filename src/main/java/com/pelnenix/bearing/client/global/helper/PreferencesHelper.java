/*
 * Keeps app-wide and per-event settings in Android SharedPreferences, spread over three files: an
 * app file named from the application oid resource, one file per event named from both the app oid
 * and the event oid, and a shared "pelnenix_preferences" file that holds the device id. Each
 * getter or setter opens the file it needs and writes through apply(), so a new value is visible
 * in memory at once and reaches disk later. The device id is also mirrored as JSON to a backup
 * file on external storage. setDeviceId writes that backup, and getDeviceId reads it back before
 * it falls back to a new random UUID. Event-scoped accessors fall back to the app file when the
 * event oid is empty, while the generic boolean event helpers do nothing in that case.
 */
package com.pelnenix.bearing.client.global.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.notifications.push.PushNotification;
import com.pelnenix.bearing.client.util.file.FilesystemUtil;
import com.pelnenix.util.CCLogger;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract and made up only of static members, so callers reach everything through static calls
 * and keep no instance.
 */
public abstract class PreferencesHelper
{
    /**
     * Tag passed to CCLogger when restoring the backup fails.
     */
    private static final String TAG = PreferencesHelper.class.getSimpleName();

    public static String MAPS_READY = "maps_ready";
    public static String HAS_SHOWN_ATTENDEE_NOT_YET_ACTIVE = "hasShownAttendeeNotYetActive";
    public static String DO_NOT_SHOW_LOGIN_PROMPT_PAGE = "doNotShowLoginPromptPage";

    /**
     * The file name embeds the application oid read from resources, so apps sharing this code keep
     * separate files; for oid "42" the name is "pelnenix_app_preferences_42".
     */
    private static SharedPreferences getLocalPreferences()
    {
        String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        return ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_%s", appOid), Context.MODE_PRIVATE);
    }

    /**
     * For app oid "42" and event "7" this opens "pelnenix_app_preferences_app42_event7". A null or
     * empty event oid returns the app-wide file instead, so event-scoped keys written without an
     * event share the app file's namespace.
     */
    private static SharedPreferences getLocalEventPreferences(String eventOid)
    {
        SharedPreferences preferences;

        if (TextUtils.isEmpty(eventOid))
        {
            preferences = getLocalPreferences();
        }
        else
        {
            // Using the application oid when getting the preferences helps to
            // ensure that each application gets its own set of preferences without interfering with each other
            String appOid = ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
            preferences = ApplicationDelegate.getContext().getSharedPreferences(String.format("pelnenix_app_preferences_app%s_event%s", appOid, eventOid), Context.MODE_PRIVATE);
        }

        return preferences;
    }


    public static boolean getIsFirstLoad()
    {
        SharedPreferences pref = getLocalPreferences();
        // Defaults to true, so a fresh install reports a first load until setIsFirstLoad(false) is
        // stored.
        return pref.getBoolean("isFirstLoad", true);
    }

    public static void setIsFirstLoad(boolean isFirstLoad)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("isFirstLoad", isFirstLoad);
        edit.apply();
    }

    public static void setPlayServiceVersion(int version)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt("playServiceVersion", version);
        edit.apply();
    }

    public static int getPlayServiceVersion()
    {
        SharedPreferences pref = getLocalPreferences();
        // Returns -1 when no version was ever stored, which tells "nothing recorded" apart from
        // any value saved through setPlayServiceVersion.
        return pref.getInt("playServiceVersion", -1);
    }

    /**
     * The lock is the class object, and no other method here takes it, so this only orders
     * concurrent setPushToken calls against each other.
     */
    public static synchronized void setPushToken(String pushToken)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("pushToken", pushToken);
        edit.apply();
    }

    public static String getPushToken()
    {
        SharedPreferences pref = getLocalPreferences();
        return pref.getString("pushToken", "");
    }

    public static void setLastPushNotification(String eventOid, PushNotification push)
    {
        SharedPreferences pref = getLocalEventPreferences(eventOid);
        SharedPreferences.Editor edit = pref.edit();
        // The notification is stored as its toString() text and rebuilt by the String constructor
        // in getLastPushNotification, so those two must stay inverses. A null push throws
        // NullPointerException here.
        edit.putString("lastPushNotification", push.toString());
        edit.apply();
    }

    public static PushNotification getLastPushNotification(String eventOid)
    {
        // "{}" serves both as the default and as the absent marker, so a stored notification whose
        // text is exactly "{}" also reads back as null.
        String def = "{}";

        SharedPreferences pref = getLocalEventPreferences(eventOid);
        String jsonData = pref.getString("lastPushNotification", def);

        if (jsonData.equals(def))
            return null;

        return new PushNotification(jsonData);
    }

    public static boolean getIsAppStartupTaskFinished()
    {
        SharedPreferences pref = getLocalPreferences();
        return pref.getBoolean("isAppStartupTaskFinished", false);
    }

    public static void setIsAppStartupTaskFinished(boolean value)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("isAppStartupTaskFinished", value);
        edit.apply();
    }

    /**
     * The id goes into the shared "pelnenix_preferences" file, not the app-scoped one, and then
     * that whole file is mirrored to external storage. The return value reports only the mirror,
     * so false can still mean the local value was stored. A null or empty id writes nothing and
     * returns false.
     */
    public static boolean setDeviceId(String theId)
    {
        boolean toReturn = false;

        if (!TextUtils.isEmpty(theId))
        {
            SharedPreferences pref = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("device_guid", theId);
            edit.apply();
            // apply() updates the in-memory map at once, so the getAll() inside
            // savePreferencesToExternalStorage already sees the new id even before the disk write
            // finishes.
            toReturn = savePreferencesToExternalStorage();
        }

        return toReturn;
    }

    /**
     * Resolves the id in a fixed order: the local value, then the external backup, then a newly
     * generated UUID. Only the last step writes.
     */
    public static String getDeviceId()
    {
        SharedPreferences pref = ApplicationDelegate.getContext().getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
        String theId = pref.getString("device_guid", null);

        if (TextUtils.isEmpty(theId))
        {
            // first - try to read the device id from external storage
            if (restorePreferencesFromExternalStorage())
            {
                // after restore check if device_guid exists
                if (pref.contains("device_guid"))
                    theId = pref.getString("device_guid", null);
            }

            // if still don't have a deviceId, create one and set it
            if (TextUtils.isEmpty(theId))
            {
                // A fresh random UUID is stored through setDeviceId, which also writes the backup
                // so a later restore finds it. The id is returned even when saving the backup
                // fails.
                theId = UUID.randomUUID().toString();
                setDeviceId(theId);
            }
        }

        return theId;
    }

    /**
     * Copies every key of the JSON backup into the shared preferences file. Returns false when
     * storage is not mounted, the file is missing, reading gives null, or parsing throws
     * JSONException.
     */
    protected static boolean restorePreferencesFromExternalStorage()
    {
        // Starts true, and each failure branch below sets it to false.
        boolean toReturn = true;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            String pathToSavedPrefs = Environment.getExternalStorageDirectory().toString();
            // This path must stay identical to the one built in savePreferencesToExternalStorage,
            // or a restore will never find the saved file.
            pathToSavedPrefs += "/data/pelnenix/shared_prefs/pelnenix_preferences.bak";
            File file = new File(pathToSavedPrefs);
            if (file.exists())
            {
                byte[] prefsData = FilesystemUtil.readDataFromFile(pathToSavedPrefs);

                if (prefsData == null)
                {
                    CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences. file is empty");
                    toReturn = false;
                }
                else
                {
                    try
                    {
                        // Decodes with the platform default charset, matching the default-charset
                        // getBytes() used when saving.
                        JSONObject prefsJson = new JSONObject(new String(prefsData));
                        JSONArray keys = prefsJson.names();

                        SharedPreferences preferences = ApplicationDelegate.getContext()
                                .getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = preferences.edit();

                        for (int i = 0; i < keys.length(); i++)
                        {
                            // getString turns any JSON value into its text form, so every entry is
                            // put back with putString whatever its original type; for example a
                            // saved boolean true returns as the string "true".
                            String value = prefsJson.getString(keys.getString(i));
                            if (value != null)
                            {
                                edit.putString(keys.getString(i), value);
                            }
                        }
                        // One apply() for the whole loop, so all restored keys land together.
                        edit.apply();
                    }
                    catch (JSONException e)
                    {
                        CCLogger.error(TAG, "Failed to retrieve data from persisted shared preferences." + e.toString());
                        toReturn = false;
                    }
                }
            }
            else
                toReturn = false;
        }
        else
            toReturn = false;

        return toReturn;
    }

    /**
     * Serialises the entire shared file, not just device_guid, as one JSON object to the fixed
     * backup path. Only a non-null result from saveDataToFile counts as success, and an unmounted
     * storage state returns false without writing.
     */
    protected static boolean savePreferencesToExternalStorage()
    {
        boolean toReturn = true;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED))
        {
            SharedPreferences preferences = ApplicationDelegate.getContext()
                    .getSharedPreferences("pelnenix_preferences", Context.MODE_PRIVATE);
            Map<String, ?> prefs = preferences.getAll();
            // The map's ints, booleans and strings are written as JSON values of their own types.
            JSONObject object = new JSONObject(prefs);

            String success = FilesystemUtil.saveDataToFile(object.toString().getBytes(),
                    Environment.getExternalStorageDirectory() + "/data/pelnenix/shared_prefs/pelnenix_preferences.bak");

            if (success == null)
            {
                toReturn = false;
            }
        }
        else
            toReturn = false;

        return toReturn;
    }

    public static int getAppDbVersion()
    {
        SharedPreferences preferences = getLocalPreferences();
        // Returns 0 when no database version has been stored.
        return preferences.getInt("app_db_version", 0);
    }

    public static void setAppDbVersion(int version)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("app_db_version", version);
        editor.apply();
    }

    public static int getLastAppVersionRun()
    {
        SharedPreferences preferences = getLocalPreferences();
        // Returns 0 when no app version run has been recorded.
        return preferences.getInt("last_app_version_run", 0);
    }

    public static void setLastAppVersionRun(int version)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("last_app_version_run", version);
        editor.apply();
    }

    public static void setLastUser(String userOid, String eventOid)
    {

        // With an empty event oid, last_user goes to the app-wide file; otherwise it goes to the
        // event file. The same key can therefore hold different values in the two places.
        SharedPreferences.Editor edit = (TextUtils.isEmpty(eventOid) ? getLocalPreferences() : getLocalEventPreferences(eventOid)).edit();
        edit.putString("last_user", userOid);
        edit.apply();
    }

    public static boolean getIsScreenshotMode()
    {
        SharedPreferences preferences = getLocalPreferences();
        return preferences.getBoolean("is_screenshot_mode", false);
    }

    public static void setIsScreenshotMode(boolean isScreenshotMode)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("is_screenshot_mode", isScreenshotMode);
        editor.apply();
    }

    public static String getAppDbEncryptedPassword()
    {
        SharedPreferences preferences = getLocalPreferences();
        // Returns an empty string when nothing has been stored under this key.
        return preferences.getString("app-db-encrypted-password", "");
    }

    public static void setAppDbEncryptedPassword(String encryptedPassword)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("app-db-encrypted-password", encryptedPassword);
        editor.apply();
    }

    /**
     * The per-event key lives in the app-wide file, not the event file, so
     * deleteLocalSharedPreferenceForEvent leaves it in place. For event "7" the key is
     * "db-encrypted-password-7", and a null oid is formatted as "db-encrypted-password-null".
     */
    public static String getDbEncryptedPassword(String eventOid)
    {
        String key = String.format("db-encrypted-password-%s", eventOid);
        SharedPreferences preferences = getLocalPreferences();
        return preferences.getString(key, "");
    }

    public static void setDbEncryptedPassword(String eventOid, String encryptedPassword)
    {
        String key = String.format("db-encrypted-password-%s", eventOid);
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, encryptedPassword);
        editor.apply();
    }

    public static String getScreenshotNxUrl()
    {
        SharedPreferences preferences = getLocalPreferences();
        return preferences.getString("screenshot_nx_url", "");
    }

    public static void setScreenshotNxUrl(String nxUrl)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("screenshot_nx_url", nxUrl);
        editor.apply();
    }

    public static String getAppVersionCheckerUnsupportedResponseJson()
    {
        SharedPreferences preferences = getLocalPreferences();
        return preferences.getString("app_version_checker_unsupported_response_json", "");
    }

    public static void setAppVersionCheckerUnsupportedResponseJson(String responseJson)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("app_version_checker_unsupported_response_json", responseJson);
        editor.apply();
    }

    public static boolean getHasShownAppVersionCheckerNoticeDialog()
    {
        SharedPreferences preferences = getLocalPreferences();
        return preferences.getBoolean("has_shown_app_version_checker_notice_dialog", false);
    }

    public static void setHasShownAppVersionCheckerNoticeDialog(boolean hasShown)
    {
        SharedPreferences preferences = getLocalPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("has_shown_app_version_checker_notice_dialog", hasShown);
        editor.apply();
    }

    /**
     * Get the timestamp of last app usage for an event
     *
     * @return timestamp or 0 if there is no timestamp
     */
    public static long getInactivityTimestampForEvent(String eventOid)
    {
        // Returns 0 when the event has no stored timestamp.
        return getLocalEventPreferences(eventOid).getLong("inactivityTimestamp", 0);
    }

    /**
     * Set the timestamp that the app was last used for an event
     */
    public static void setInactivityTimestampForEvent(String eventOid, long timeStamp)
    {
        // Writes only when the login_inactivity_timeout feature is on, an event oid is given and a
        // user is authenticated. Otherwise the call does nothing and any earlier timestamp stays.
        if (ApplicationSettings.isFeatureEnabled("login_inactivity_timeout")
                && !TextUtils.isEmpty(eventOid) && AuthenticationHelper.isAuthenticated())
        {
            SharedPreferences preferences = getLocalEventPreferences(eventOid);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("inactivityTimestamp", timeStamp);
            editor.apply();
        }
    }

    /**
     * Check if a player's settings have already been updated
     *
     * @return Whether this player's settings have already been updated.
     */
    public static boolean havePlayerSettingsBeenUpdated(String eventOid)
    {
        return getLocalEventPreferences(eventOid).getBoolean("playerSettingsUpdated", false);
    }

    /**
     * Set whether a player's settings have already been updated
     */
    public static void setPlayerSettingsUpdated(String eventOid, boolean playerSettingsUpdated)
    {
        // Stored only when the "game" feature is enabled and an event oid is given; otherwise the
        // call does nothing and the previous flag is kept.
        if (ApplicationSettings.isFeatureEnabled("game")
                && !TextUtils.isEmpty(eventOid))
        {
            SharedPreferences preferences = getLocalEventPreferences(eventOid);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("playerSettingsUpdated", playerSettingsUpdated);
            editor.apply();
        }
    }

    /**
     * Utility method to set and get Boolean user preference
     * This will persist the fact that certain boolean setting has been changed by the current user
     */
    public static void setBooleanUserOneTimePreferenceForEvent(String eventOid, String key, boolean value)
    {
        // The key gets the current user's oid appended, so each user keeps a separate value per
        // event. With no current user the bare key is used, which is the same key
        // setBooleanPreferenceForEvent would write.
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(key))
        {
            setBooleanPreferenceForEvent(eventOid, getUserSpecificSettingName(key), value);
        }
    }

    public static boolean getBooleanUserOneTimePreferenceForEvent(String eventOid, String key)
    {
        // Empty inputs return false, the same answer as a key that was never set.
        return (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(key)) ? getBooleanPreferenceForEvent(eventOid, getUserSpecificSettingName(key)) : false;
    }

    public static void setBooleanPreferenceForEvent(String eventOid, String key, boolean value)
    {
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(key))
        {
            SharedPreferences preferences = getLocalEventPreferences(eventOid);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

    /**
     * A missing key and empty arguments both return false; containBooleanPreferenceForEvent tells
     * an unset flag from one stored as false.
     */
    public static boolean getBooleanPreferenceForEvent(String eventOid, String key)
    {
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(key))
        {
            SharedPreferences preferences = getLocalEventPreferences(eventOid);
            return preferences.getBoolean(key, false);
        }

        return false;
    }

    public static boolean containBooleanPreferenceForEvent(String eventOid, String key)
    {
        if (!TextUtils.isEmpty(eventOid) && !TextUtils.isEmpty(key))
        {
            SharedPreferences preferences = getLocalEventPreferences(eventOid);
            // contains() is true for a value of any type under the key, not only for booleans.
            return preferences.contains(key);
        }

        return false;
    }

    private static String getUserSpecificSettingName(String settingName)
    {
        // The oid is appended with no separator, so setting "tip" for user "u1" reads and writes
        // the key "tipu1".
        return settingName + (User.getInstance() != null ? User.getInstance().getOid() : "");
    }

    /**
     * Clear all the SharedPreference for Event.
     */
    public static void deleteLocalSharedPreferenceForEvent(String eventOid)
    {
        // clear() removes every key in the event's file. With an empty event oid,
        // getLocalEventPreferences returns the app-wide file, so that file is cleared instead.
        SharedPreferences preferences = getLocalEventPreferences(eventOid);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.apply();
    }

    public static int getCurrentBannerIndexForEvent(String eventOid)
    {
        SharedPreferences preferences = getLocalEventPreferences(eventOid);
        // Returns 0 when no index has been stored for the event.
        return preferences.getInt("currentBannerIndex", 0);
    }

    public static void setCurrentBannerIndexForEvent(String eventOid, int currentBannerIndex)
    {
        SharedPreferences preferences = getLocalEventPreferences(eventOid);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("currentBannerIndex", currentBannerIndex);
        editor.apply();
    }

    public static void setPlayerKey(String keyName, byte[] key)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        // The raw bytes are kept as Base64 text in the app-wide file under the caller's key name,
        // which shares that file's namespace with every other app-wide key. DEFAULT encoding may
        // add line breaks, and decoding with the same flag accepts them.
        edit.putString(keyName, Base64.encodeToString(key, Base64.DEFAULT));
        edit.apply();
    }

    public static byte[] getPlayerKey(String keyName)
    {
        SharedPreferences pref = getLocalPreferences();
        String key = pref.getString(keyName, null);

        // Returns null when the key was never stored.
        return key != null ? Base64.decode(key, Base64.DEFAULT) : null;
    }

    public static void enableSyncNotifications(String eventOid, boolean enable)
    {
        // This and the other sync flags go through setBooleanPreferenceForEvent, so an empty event
        // oid stores nothing and the matching getter then reports false.
        setBooleanPreferenceForEvent(eventOid, "syncNotifications", enable);
    }

    public static boolean areSyncNotificationsEnabled(String eventOid)
    {
        return getBooleanPreferenceForEvent(eventOid, "syncNotifications");
    }

    public static void enableSyncLogging(String eventOid, boolean enable)
    {
        setBooleanPreferenceForEvent(eventOid, "syncLogging", enable);
    }

    public static boolean isSyncLoggingEnabled(String eventOid)
    {
        return getBooleanPreferenceForEvent(eventOid, "syncLogging");
    }

    public static void enableSyncErrorLogging(String eventOid, boolean enable)
    {
        setBooleanPreferenceForEvent(eventOid, "syncErrorLogging", enable);
    }

    public static boolean isSyncErrorLoggingEnabled(String eventOid)
    {
        return getBooleanPreferenceForEvent(eventOid, "syncErrorLogging");
    }

    public static String getAppReleaseVersion()
    {
        SharedPreferences pref = getLocalPreferences();

        // Returns "0.00" when no release version has been stored yet.
        return pref.getString("appReleaseVersion", "0.00");
    }

    public static void setAppReleaseVersion(String appReleaseVersion)
    {
        SharedPreferences pref = getLocalPreferences();
        SharedPreferences.Editor edit = pref.edit();
        edit.putString("appReleaseVersion", appReleaseVersion);
        edit.apply();
    }
}
