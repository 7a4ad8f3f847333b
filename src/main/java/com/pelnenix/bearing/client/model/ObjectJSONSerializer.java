/*
 * Converts between bearing JSON and model objects in both directions. deserializeJSONObject walks
 * arrays recursively. For an object, it treats the first key holding a nested object as a class
 * name, creates that class reflectively, and fills it from the inner keys and then the outer keys.
 * Each value is deserialized recursively and passed through setValueForObjectWithColumnName, which
 * uses getValueToSet to coerce it to the column's declared type. serializeJSONObject goes the
 * other way and wraps a SyncObject's columns under a root key derived from its class name. A
 * failure to set one property is logged and skipped, and the rest of the object is still filled.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObjectJSONSerializer {
	
	public static final String TAG = ObjectJSONSerializer.class.getSimpleName();
	
	/**
	 * Returns a List for a JSONArray and an instance of the mapped class for a root-tagged
	 * JSONObject. It returns the inner JSONObject when no class matches, and the JSONObject itself
	 * when no key holds a nested object. Any other value, such as a string, a number or
	 * JSONObject.NULL, comes back unchanged.
	 */
	public static Object deserializeJSONObject(Object jsonObject) throws InstantiationException, IllegalAccessException, JSONException {
		Object result = null;
		
		if (jsonObject instanceof JSONArray) {
			JSONArray jsonArray = (JSONArray)jsonObject;
			List<Object> resultAsList = new ArrayList<Object>();
			// Elements that cannot be read are logged and skipped, so the list can be shorter than
			// the array.
			for (int i = 0;i < jsonArray.length();i++) { 
				try {
					Object childObject = jsonArray.get(i);
					resultAsList.add(deserializeJSONObject(childObject));
				}
				catch (JSONException e) {
					CCLogger.error(TAG, "deserializeJSONObject", "no value in JSONArray at index", e);
				}
			}
			result = resultAsList;
		}
		else if (jsonObject instanceof JSONObject) {
			result = jsonObject;
			JSONObject object = (JSONObject)jsonObject;
			
			//need to check the keys for the object - in bearing, objects are "root" tagged with
			//a single key name.  This key name contains the inner object that we want.
			Iterator<?> keyIter = object.keys();
			JSONObject propertyJson = null;
			
			//the first key whose value is a JSON object names the inner object
			String objectName = null;
			while (keyIter.hasNext()) {
				// getJSONObject throws for values that are not objects, so scalar keys are passed
				// over. For {"oid":"1","session":{...}}, the key "session" is chosen. When several
				// keys hold objects, the first one in the keys' iteration order wins.
				objectName = (String)keyIter.next();
				try {
					propertyJson = object.getJSONObject(objectName);
				}
				catch (JSONException e) {
					continue;
				}
				
				break;
			}
			
			// Restarts iteration over the outer keys for the second pass below.
			keyIter = object.keys();
			if (propertyJson != null) {
				Iterator<?> innerKeyIter = propertyJson.keys();
				// The key is turned into a class name and resolved. An unresolvable name gives
				// null, and the inner JSON is then returned as it is.
				String objectClassName = JSONStringUtility.stringToClassName(objectName);
				Class<?> objectClass = ClassUtility.classWithRelativeString(objectClassName);
				
				if (objectClass == null) {
					result = propertyJson;
				}
				else {
					// Needs an accessible no-argument constructor; otherwise
					// InstantiationException or IllegalAccessException reaches the caller.
					result = objectClass.newInstance();
					
					//inner object
					deserializeResult(result, propertyJson, innerKeyIter, objectClass);
					
					//Outer object
					deserializeResult(result, object, keyIter, objectClass);
				}
			}
		}
		else {
			result = jsonObject;
		}
		
		return result;
	}
	
	private static void deserializeResult(Object result, JSONObject theObject, Iterator<?> keys, Class<?> objectClass) throws JSONException, InstantiationException, IllegalAccessException {
		while (keys.hasNext()) {
			String propertyName = (String)keys.next();
			String propertyCamelized = JSONStringUtility.camelizeString(propertyName);
			
			Object propertyValue = theObject.get(propertyName);
			// Recursing here turns nested arrays and root-tagged objects into lists and model
			// instances before they are set.
			Object deserializedValue = deserializeJSONObject(propertyValue);
			
			//finally, attempt to apply this object as propName to result ... 
			try {
			    setValueForObjectWithColumnName(result, deserializedValue, propertyName);
			}
			catch (Exception e) {
				CCLogger.error(TAG, "deserializeResult", String.format("Couldn't set property %s.%s with value(%s) %s ... moving on ...", objectClass.getName(), propertyCamelized, deserializedValue.getClass(), deserializedValue));
			}
		}
	}
	
	/**
	 * Returns null for a null object. Every column listed for the class is written under its own
	 * name, except "pk". When shouldIncludeAllFields is false, names listed by
	 * SyncObject.jsonFieldsToExcludeOnSerialize() are also left out. The output has the shape
	 * {"element_name":{...}}.
	 */
	public static String serializeJSONObject(SyncObject syncObject, boolean shouldIncludeAllFields) throws JSONException {

	    String s;
        if (syncObject == null) {
            s = null;
        }
        else {
            String jsonClassName = getJSONElementNameForClass(syncObject.getClass());
            JSONObject theProperties = new JSONObject();
            LinkedHashMap<String, Class<?>> fieldSet = EntityMetadata.propertyNamesAndTypesForClass(syncObject.getClass());
            if (fieldSet != null) {
                for (String fieldName : fieldSet.keySet()) {
                    String jsonGroomedFieldName = shouldIncludeAllFields? fieldName : groomFieldName(syncObject, fieldName);
                    
                    if (jsonGroomedFieldName != null && ! "pk".equals(jsonGroomedFieldName)) {
                        Object o = syncObject.get(fieldName);
                        Class<?> theClass = fieldSet.get(fieldName);
                        
                        //if the boolean property value is "true" or "1", send "true",
                        //otherwise send "false", since this is what the server interprets correctly
                        if (theClass.equals(Boolean.class)) {
                            if (o != null) {
                                if (Boolean.parseBoolean((String)o) || ((String)o).equalsIgnoreCase("1")) {
                                    o = "true";
                                }
                                else {
                                    o = "false";
                                }
                            }
                        }
                        
                        // JSONObject.put with a null value removes the key, so null columns are
                        // omitted from the output.
                        theProperties.put(jsonGroomedFieldName, o);
                    }
                }
            }
            
            JSONObject theObject = new JSONObject().put(jsonClassName, theProperties);
            s = (!(theObject instanceof JSONObject))? theObject.toString() :
                                                                 JSONObjectInstrumentation.toString(theObject);
        }
        
		return s;
	}
	
	/**
	 * Only logs when either argument is null, and does nothing when no setter matches the column.
	 * Reflection and conversion errors are logged and swallowed. This includes
	 * NumberFormatException from number parsing, which is a subclass of IllegalArgumentException.
	 */
	public static void setValueForObjectWithColumnName(Object theObject, Object value, String columnName) {
		if((theObject != null) && (value != null)) {
			Type meta = theObject.getClass();
			if(meta != null)
			{
				try {
					Method theSetter = ClassUtility.setterForColumnOnObject(columnName, theObject);
					if(theSetter != null) {
						final Object valueToSet = getValueToSet(theObject, value, columnName);
						theSetter.invoke(theObject, valueToSet);
					}
				}
				catch (IllegalArgumentException e) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
				}
				catch (IllegalAccessException e) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
				}
				catch (InvocationTargetException e) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
				}
				catch (SecurityException e) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
				}
				catch(ClassCastException e) {
					CCLogger.warn("ObjectJSONSerialize:encountered error (" + e + ") but will continue");
				}
			}
		}
		else {
			CCLogger.warn(TAG, "setValueForObjectWithColumnName", String.format("Unable to set value %s for object %s, but will continue", value, theObject));
		}
		
	}
	
	/**
	 * Chooses a conversion by the column's declared type. JSONObject.NULL becomes null, date
	 * strings are parsed, and Boolean, Integer, Long and Double are parsed from the value's text;
	 * for example, 42 for a Long column becomes 42L. Anything else passes through unchanged. The
	 * cast requires an IJSONSerializable object, and a ClassCastException is caught by the caller.
	 */
	private static Object getValueToSet(Object theObject, Object value, String columnName) {

        Object valueToSet = null;
        if(JSONObject.NULL.equals(value)) {
            valueToSet = null;
        }
        else {
            
            Class<Date> c = Date.class;
            IJSONSerializable jsonSerializableObject = (IJSONSerializable) theObject;
            final Class<?> propertyType = EntityMetadata.propertyTypeForClassWithName(jsonSerializableObject.getClass(), columnName);
            if (c.equals(propertyType) 
                    && String.class.equals(value.getClass())) {
                String dateString = (String)value;
                
                // An empty date string is passed through as the string itself rather than parsed.
                if(!StringUtility.isNullOrEmpty(dateString)) {
                    // Some SyncObjects (Sessions, Schedule items and Beacon triggers) save dates and times in the current Event's time zone.
                    // Other dates and times should be inserted into the database with a timezone of UTC.
                    if(usesEventTimeZone(theObject, columnName)) {
                        // Converts date to the same time, but in the Event's timezone
                        valueToSet = DateUtility.stringToDate(dateString, Event.getSelectedEventTimeZone(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd HH:mm:ss.SSS");
                        // A failed parse leaves null to be set, so the column is cleared rather
                        // than keeping its old value.
                        if (valueToSet == null) {
                            CCLogger.error(TAG, "setValueForObjectWithColumnName", String.format("Error parsing date string to object. theObject = %s, value = %s, columnName = %s.", theObject, value, columnName));
                        }
                    }
                    else {
                    	valueToSet = DateUtility.stringToDate(dateString);
                    }
                }
                else {
                    valueToSet = value;
                }
            }
            else if (Boolean.class.equals(propertyType)) {
                valueToSet = Boolean.valueOf(value.toString());
            }
            else if (Integer.class.equals(propertyType)) {
                valueToSet = Integer.valueOf(value.toString());
            }
            else if (Long.class.equals(propertyType)) {
                valueToSet = Long.valueOf(value.toString());
            }
            else if (Double.class.equals(propertyType)) {
                valueToSet = Double.valueOf(value.toString());
            }
            else {
                valueToSet = value;
            }
        }
        
        return valueToSet;
    }
	
	/**
	 * Returns true only for ScheduleItem, Session and BeaconTrigger objects whose column is not in
	 * their UTC date set. Every other object or column is parsed as UTC.
	 */
	private static boolean usesEventTimeZone(Object theObject, String columnName) {
	    boolean usesEventTimeZone = false;
	    
	    final boolean validParams = theObject != null && columnName != null;
	    final boolean isSyncObject = theObject instanceof SyncObject;
	    if(validParams && isSyncObject) {
	        Set<String> columns = ((SyncObject) theObject).propertyNamesForUTCDateColumns();
	        usesEventTimeZone = 
	                (theObject instanceof ScheduleItem || theObject instanceof Session || theObject instanceof BeaconTrigger) &&
	                columns != null &&
	                ! columns.contains(columnName);
	    }
	    
	    return usesEventTimeZone;
	}
	
	/**
	 * Returns null for null arguments or excluded names, which tells the serializer to skip that
	 * field.
	 */
	public static String groomFieldName(SyncObject theObject, String theFieldName) {
		if((theObject != null) && (theFieldName != null)) {
			
			if (SyncObject.jsonFieldsToExcludeOnSerialize().contains(theFieldName)) {
				theFieldName = null;
			}
		}
		else {
			theFieldName = null;
		}
		
		return theFieldName;
	}
	
	public static String getJSONElementNameForClass(Class<? extends SyncObject> theClass) {
		return theClass == null ? null : JSONStringUtility.deCamelizeStringWithDelimiter(theClass.getSimpleName(), "_");
	}
}
