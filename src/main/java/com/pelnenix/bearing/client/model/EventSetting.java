package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONArray;

/**
 * Key and value settings stored in the event_settings table, one row per attribute_name.
 */
@DatabaseTable(tableName = "event_settings")
public class EventSetting extends SyncObject implements IUserSettingable {
    public static final String TAG = EventSetting.class.getSimpleName();

    public EventSetting() {
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("attribute_name", String.class);
        toReturn.put("attribute_value", String.class);
        toReturn.put("is_user_setting", Boolean.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return this.propertyNamesAndTypes().get(propertyName);
    }

    /**
     * Any row with the same attribute_name is deleted first, so a save acts as an upsert keyed by
     * name.
     */
    @Override
    public long saveWithUpdatedAt(Date updatedAtUTC) {
        // query for existing attribute and delete if exists (update)
        EventSetting preexisting = SyncObject.findFirstByCriteria(EventSetting.class, "attribute_name = ?", this.getAttributeName());
        if (preexisting != null) preexisting.delete();
        return super.saveWithUpdatedAt(updatedAtUTC);
    }

    /**
     * Get the EventSetting for the specified name.
     *
     * @param name name of the setting.
     * @return the setting, or null if it does not exist.
     */
    public static EventSetting settingForName(String name) {
        // The name is bound as a query argument; only the column name is formatted into the SQL.
        String whereClauseFormat = " %s = ?";
        String whereClause = String.format(whereClauseFormat, "attribute_name");
        return SyncObject.findFirstByCriteria(EventSetting.class, whereClause, String.valueOf(name));
    }

    /**
     * Get the value for the event setting with the specified name.
     *
     * @param name name of the setting.
     * @return value of the setting or null if the Event Setting does not exist.
     */
    public static String settingValueForName(String name) {
        EventSetting setting = EventSetting.settingForName(name);
        return (setting != null) ? setting.getAttributeValue() : null;
    }

    /**
     * Runs on the shared AsyncTask thread pool, so several saves may run concurrently and in any
     * order.
     */
    public static void saveSettingValueForNameAsync(final String value, final String key, final boolean isUserSetting) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                saveSettingValueForName(value, key, isUserSetting);
                return null;
            }
        };
        Executor executor = AsyncTask.THREAD_POOL_EXECUTOR;
        Void[] params = new Void[0];
        AsyncTaskInstrumentation.executeOnExecutor(task, executor, params);
    }

    /**
     * Save a value for the specified event setting name. If the setting does not exist
     * it will be created. If it exists its value will be set to the new value. The setting
     * will not be created or updated (committed) if key or value are null. User settings
     * are removed by cleanupOnLogout().
     *
     * @param value         value to set for the setting.
     * @param key           name of the setting.
     * @param isUserSetting indicates if the setting can be customized or set by the user.
     * @return EventSetting saved object.
     */
    public static EventSetting saveSettingValueForName(String value, String key, boolean isUserSetting) {
        EventSetting setting = null;

        // only save if key and value are not null
        if (key != null && value != null) {

            // A read followed by a save, not atomic. The override of saveWithUpdatedAt removes any
            // duplicate row left behind by a concurrent save.
            setting = EventSetting.settingForName(key);
            try {
                if (setting != null) {
                    setting.setAttributeValue(value);
                    setting.setIsUserSetting(isUserSetting);
                    setting.save();
                } else {
                    setting = new EventSetting();
                    setting.setAttributeName(key);
                    setting.setIsUserSetting(isUserSetting);
                    setting.setAttributeValue(value);
                    setting.save();
                }
            } catch (Exception e) {
                CCLogger.error(TAG, "saveSettingValueForName", String.format("Error saving setting to database. name = %s, value = %s, isUserSetting = %s. Error message = %s", key, value, isUserSetting, e.getLocalizedMessage()), e);
            }
        }
        return setting;
    }

    public static EventSetting saveSettingValueForName(String value, String key) {
        return EventSetting.saveSettingValueForName(value, key, false);
    }

    public static EventSetting saveSettingValueForName(int value, String key, boolean isUserSetting) {
        return EventSetting.saveSettingValueForName(String.valueOf(value), key, isUserSetting);
    }

    public static EventSetting saveSettingValueForName(JSONArray value, String key) {
        // value must not be null; a null would throw here.
        String valueString = (value instanceof JSONArray) ? JSONArrayInstrumentation.toString(value) : value.toString();
        return EventSetting.saveSettingValueForName(valueString, key, false);
    }

    /**
     * Returns whether the setting is enabled, e.g. its value is "1" or "true".
     *
     * @param key name of the setting.
     */
    public static boolean settingEnabledForKey(String key) {
        String value = EventSetting.settingValueForName(key);
        // Boolean.getBoolean reads a system property named by value, not value itself. Only "1"
        // and "true" in any case are matched directly.
        return value != null && (value.equals("1") || value.equalsIgnoreCase("TRUE") || Boolean.getBoolean(value));
    }


    /**
     * Delete a setting for a name.
     *
     * @param settingName name of the setting.
     */
    public static void deleteSettingForName(String settingName) {
        try {
            if (settingName != null) {
                EventSetting setting = EventSetting.settingForName(settingName);
                if (setting != null) setting.delete();
            }
        } catch (Exception e) {
            CCLogger.error(TAG, "deleteSettingForName", String.format("Error deleting event setting = %s. Error message = %s", settingName, e.getLocalizedMessage()), e);
        }
    }

    public String getAttributeName() {
        return this.getAsString("attribute_name");
    }

    public void setAttributeName(String attributeName) {
        this.put("attribute_name", attributeName);
    }

    public String getAttributeValue() {
        return this.getAsString("attribute_value");
    }

    public void setAttributeValue(String attributeValue) {
        this.put("attribute_value", attributeValue);
    }

    @Override
    public boolean getIsUserSetting() {
        return this.getAsBoolean("is_user_setting");
    }

    public void setIsUserSetting(Boolean isUserSetting) {
        this.put("is_user_setting", isUserSetting);
    }

    /**
     * Cleanup user settings on logout.
     */
    public static void cleanupOnLogout() {
        // delete user settings
        String whereClause = String.format("%s=?", "is_user_setting");
        // Boolean true is matched as the string "1".
        StorageManager.getInstance().getDatabaseQueryHelper().delete(DBContext.DBContextType.EVENT, "event_settings", whereClause, new String[]{"1"});
    }

    @Override
    public String toString() {
        return " setting name : " + this.getAttributeName() + ", value : " + this.getAttributeValue() + ", is user setting : " + this.getIsUserSetting() + ", oid : " + this.getOid();
    }


    /*
     * Reset the lastDownSyncUTC settings to null for downloaded events, to run a full down sync on next sync.
     */
    public static void resetLastSyncDateForDownloadedEvents(Context context) {
        // Each downloaded event has its own database. Clearing lastDownSyncUTC in each one makes
        // the next sync a full down sync.
        List<String> downloadedEventOids = Event.getDownloadedEventOids(context);

        ContentValues contentValues = new ContentValues();
        // The cast picks the String overload of put, so a null value is stored.
        contentValues.put("attribute_value", (String) null);

        for (String eventOid : downloadedEventOids) {
            StorageManager.getInstance().getDatabaseQueryHelper().update(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid), "event_settings", contentValues, "attribute_name = ?", new String[]{"lastDownSyncUTC"});
        }
    }
}
