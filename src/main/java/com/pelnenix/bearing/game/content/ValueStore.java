/*
 * Wraps an optional ContentValues and reads typed values from it with fallbacks; until setValues
 * is called with a non-null set, every getter returns its fallback.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentValues;

public class ValueStore {
	private ContentValues values = null;

	public void setValues(ContentValues values) {
		this.values = values;
	}

	public String getAsString(String key, String... defaultValue) {
		// The default applies only when no ContentValues is set; when one is set but lacks the
		// key, the result is null.
		return values == null ? (defaultValue.length > 0 ? defaultValue[0] : null) : values.getAsString(key);
	}
	
	public Integer getAsInteger(String key, Integer... defaultValue) {
		Integer defaultValueToReturn = defaultValue.length > 0 ? defaultValue[0] : 0;
		if (values != null) {
			Integer valueToReturn = values.getAsInteger(key);
			defaultValueToReturn = valueToReturn == null ? defaultValueToReturn : valueToReturn;
		}
		return defaultValueToReturn;
	}
	
	public Boolean getAsBoolean(String key, Boolean... defaultValue) {
		// Stored "1" and "0" read as true and false first. Anything else goes through
		// ContentValues.getAsBoolean, and the default (false if none is given) is kept when that
		// yields null.
		Boolean defaultValueToReturn = defaultValue.length > 0 ? defaultValue[0] : false;
		if (values != null) {
			String valueString = values.getAsString(key);
			if ("1".equals(valueString)) {
				defaultValueToReturn = true;
			}else if ("0".equals(valueString)) {
				defaultValueToReturn = false;
			}else {
				Boolean valueToReturn = values.getAsBoolean(key);
				defaultValueToReturn = valueToReturn == null ? defaultValueToReturn : valueToReturn;
			}
		}
		return defaultValueToReturn;
	}
	
	public ContentValues getValues() {
		return values;
	}
}
