/*
 * Stores named string settings as rows of the app_settings table and offers static helpers to
 * read, test, write and delete them by name. Every helper goes through settingForName, which looks
 * a row up by its attribute_name. A write updates the row found under that name, or creates a new
 * one when there is none. The three setting columns are appended to the inherited property map,
 * which propertyNames and propertyType both rebuild on every call.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.util.CCLogger;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Set;

@DBContext(DBContext.DBContextType.APP)
@DatabaseTable(tableName="app_settings")
public class AppSetting extends SyncObject implements IUserSettingable {

	public static final String TAG = AppSetting.class.getSimpleName();

	public AppSetting() {
		super();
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
		return propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
	
	
	/**
	 * Deletes the first stored row with the same attribute name before the inherited save, so the
	 * saved row takes the place of the one found under that name.
	 */
	public long saveWithUpdatedAt(Date updatedAtUTC) {
		AppSetting existingSetting = findFirstByCriteria(AppSetting.class,"attribute_name = ?", this.getAttributeName());
		if(existingSetting!= null)
			existingSetting.delete();
		
		return super.saveWithUpdatedAt(updatedAtUTC);
	}
	
	/**
	 * Returns null for a null key without querying. Otherwise it returns the first row whose
	 * attribute_name equals the key, and callers treat a null result as "no such setting".
	 */
	public static AppSetting settingForName(String key) {
		if (key == null)
			return null;
		else
			return findFirstByCriteria(AppSetting.class, "attribute_name = ?", key);
	}

	/**
	 * Returns -1 for a null key or for a name with no row. It also returns -1 when the lookup or
	 * delete throws, after logging the error. Otherwise it returns what delete returned.
	 */
	public static long deleteSettingForName(String key) {
		if (key == null) {
			return -1L;
		} else {
			long result = -1L;
			try {
				AppSetting setting = settingForName(key);
				if (setting != null)
					result = setting.delete();
			} catch (Exception e) {
				CCLogger.error(TAG, "deleteSettingForName", String.format(
						"Error deleting app setting = %s. Error message = %s",
						key, e.getLocalizedMessage()), e);
			}
			return result;
		}
	}
	
	public static String settingValueForName(String key) {
		AppSetting appSetting = settingForName(key);
		return (appSetting != null) ? appSetting.getAttributeValue() : null;
	}
	
	/**
	 * True for a stored value of "1", or of "true" in any letter case, such as "TRUE" or "True". A
	 * missing setting gives false.
	 */
	public static boolean settingEnabledForKey(String key) {
		String val = settingValueForName(key);
		return (
				val != null &&
				(val.equals("1") || val.equalsIgnoreCase("TRUE") || Boolean.getBoolean(val))
			);
	}

	/**
	 * Returns null and saves nothing when the value or the key is null. Otherwise it updates the
	 * row found by name, or creates a new one, and returns the saved object in both cases.
	 */
	public static AppSetting saveSettingValueForName(String value, String key, boolean isUserSetting) {
		if (value == null || key == null)
			return null;
		
		AppSetting result = settingForName(key);
		if (result != null) {
			result.setAttributeName(key);
			result.setAttributeValue(value);
			result.setIsUserSetting(isUserSetting);
			result.save();
		} else {
			result = new AppSetting();
			result.setAttributeName(key);
			result.setIsUserSetting(isUserSetting);
			result.setAttributeValue(value);
			result.save();
		}
		
		return result;
	}
	
	/**
	 * Saves with the user-setting flag set to false.
	 */
	public static AppSetting saveSettingValueForName(String value, String key) {
		return saveSettingValueForName(value, key, false);
	}

	public String getAttributeName() {
		return getAsString("attribute_name");
	}
	
	public void setAttributeName(String attributeName) {
		put("attribute_name", attributeName);
	}
	
	public String getAttributeValue() {
		return getAsString("attribute_value");
	}
	
	public void setAttributeValue(String attributeValue) {
		put("attribute_value", attributeValue);
	}
	
	public boolean getIsUserSetting() {
		// An unset flag counts as a user setting, as the data migration reads it.
		return !Boolean.FALSE.equals(getAsBoolean("is_user_setting"));
	}
	
	public void setIsUserSetting(Boolean isUserSetting) {
		put("is_user_setting", isUserSetting);
	}
	
	public String toString() {
		return 
			" setting name : " + getAttributeName() + 
			", value : " + getAttributeValue() + 
			", is user setting : " + getIsUserSetting() +
			", oid : " + getOid();
			
	}
	
}
