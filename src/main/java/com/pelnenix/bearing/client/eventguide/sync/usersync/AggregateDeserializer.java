/*
 * Converts sync objects to and from aggregate JSON, where each object's properties sit inside a
 * single-key JSON object named after the object. Both directions use the two-column mapping that
 * the AggregateMappable object supplies. toJSON inverts that mapping to rename properties to JSON
 * keys. fromPropertyJSON uses it to turn JSON keys into column names, then sets each value on a
 * new instance. fromJSON unwraps the outer object and hands its inner object to fromPropertyJSON.
 * Most failures are logged instead of thrown: a failing property is skipped, and a failed
 * instantiation or serialization yields null.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AggregateDeserializer {

	//region Log Tag
	private final static String TAG = AggregateDeserializer.class.getSimpleName();
	//endregion

	public enum MappingType { JSON, COLUMN }

	public static JSONObject toJSON(AggregateMappable objetToSerialize, String objectName) {
		// The COLUMN map goes from column name to JSON key. For example, the row
		// {"user_id","userOid"} gives userOid -> user_id, so that property is written as
		// "user_id", while properties without an entry keep their own name.
		HashMap<String, String> columnMap = getMappingFrom(MappingType.COLUMN, objectName, objetToSerialize);
		// The mappable must also be a SyncObject, otherwise this cast throws ClassCastException,
		// which the catch below does not handle.
		SyncObject syncObject = (SyncObject) objetToSerialize;
		JSONObject toReturn = null;
		try {
			JSONObject innerJson = new JSONObject();

			// Serialize this object - for each property, look to see if there's a mapping to JSON key to use
			Set<String> properties = syncObject.propertyNames();
			for (String rawProperty : properties) {
				String key = rawProperty;
				if (columnMap.containsKey(key)) {
					key = columnMap.get(key);
				}
				innerJson.put(key, syncObject.getAsString(rawProperty));
			}

			toReturn = new JSONObject();
			// The object name is converted to underscore form and used as the single outer key,
			// which is the shape fromJSON unwraps.
			toReturn.put(JSONStringUtility.underscoreString(objectName), innerJson);
		} catch (JSONException e) {
			CCLogger.error(TAG,
					"toJSON",
					String.format("Error [objetToSerialize=%s, objectName=%s]. Error message = %s", objetToSerialize, objectName, e.getLocalizedMessage()),
					e);
		}
		// Still null if any put above threw a JSONException.
		return toReturn;
	}

	public static <T extends SyncObject> T fromJSON(Class<T> objectClass, JSONObject aggregateItemJson) {
		if(aggregateItemJson == null || JSONObject.NULL.equals(aggregateItemJson))
			return null;
		JSONObject propertyJson = null;
		String objectName = null;
		// Keys whose value is not a JSON object are skipped. If no key qualifies, propertyJson
		// stays null and the result is null.
		Iterator keyEnum = aggregateItemJson.keys();

		// Use the first key whose value is a JSON object
		while(keyEnum.hasNext()) {
			objectName = (String) keyEnum.next();
			try {
				propertyJson = aggregateItemJson.getJSONObject(objectName);
				break; //as expected, object came in, let's break from the loop
			} catch (JSONException e) {
				//either it's null or something other than an object was passed, try again
				continue;
			}
		}
		return objectClass.cast(fromPropertyJSON(objectClass, objectName, propertyJson));
	}

	public static Object fromPropertyJSON(Class<? extends SyncObject> objectClass, String objectName, JSONObject propertyJson) {
		if(propertyJson==null || JSONObject.NULL.equals(propertyJson))
			return null;

		Object result;

		try {
			// Requires an accessible no-argument constructor; the failures it can raise are caught
			// below.
			result = objectClass.newInstance();

			if (result instanceof AggregateMappable) {
				HashMap<String, String> mapping = getMappingFrom(MappingType.JSON, objectName, (AggregateMappable) result);
				Iterator iter = propertyJson.keys();
				while(iter.hasNext()) {
					String currentKey = (String) iter.next();
					String columnName = null;
					if(mapping != null) {
						columnName = mapping.get(currentKey);
					}
					// A JSON key with no mapping entry is used directly as the column name.
					if(columnName == null)
						columnName = currentKey;
					
					String propertyCamelized = JSONStringUtility.camelizeString(columnName);
					Object deserializedValue = null;
					Object currentValue = null;
					try {
						currentValue  = propertyJson.get(currentKey);
						deserializedValue = ObjectJSONSerializer.deserializeJSONObject(currentValue);

						// For bookmarks, a string entity_type holds a class name, and it is
						// replaced with that class's table name before being stored.
						if (currentKey.equals("entity_type") && objectClass.equals(Bookmark.class)
								&& deserializedValue instanceof String) {
							String evenThreadClassName = (String)deserializedValue;
							deserializedValue = EntityMetadata.tableNameForClassName(evenThreadClassName);
						}
						ObjectJSONSerializer.setValueForObjectWithColumnName(result, deserializedValue, columnName);
					} catch (Exception e) {
						Class c =  (deserializedValue!=null ? deserializedValue.getClass() : null);
						CCLogger.error(TAG, "fromJSON", "Couldn't set property " + objectClass.getName() + "." + propertyCamelized + " with value (" + c + ") " + currentValue + " ... moving on ...");
					}
				}
				((AggregateMappable)result).appendExtraDeserializedValues(propertyJson, objectName);
			} else {
				// Todo - Support standard/API deserialization method or move to MAPPABLE
				CCLogger.error(TAG, "fromJSON: method not supported for class=" + objectClass);
				// Only AggregateMappable classes are supported here; any other class yields null.
				result = null;
			}

		}
		catch (InstantiationException e) {
			CCLogger.error(TAG, "fromJSON", "failed to instantiate class=" + objectClass, e);
			result = null;

		}
		catch (IllegalAccessException e) {
			CCLogger.error(TAG, "fromJSON", "illegal access on class=" + objectClass, e);
			result = null;
		}
		return result;
	}

	public static HashMap<String, String> getMappingFrom(MappingType type, String objectName, AggregateMappable mappable) {
		String[][] jsonToColumnMap = mappable.getMappingFrom(objectName);
		HashMap<String, String> map = new HashMap<String, String>();
		// Each row is {JSON key, column name}. JSON maps key to column and COLUMN maps column to
		// key. A duplicate key in either direction keeps the later row.
		for (String[] row : jsonToColumnMap) {
			if (type == MappingType.JSON) {
				map.put(row[0], row[1]);
			} else {
				map.put(row[1], row[0]);
			}
		}
		return map;
	}
}
