/*
 * Resolves short class names by trying them under a fixed list of package prefixes, and reads
 * entity metadata by table name. It also finds setter methods for column names by reflection.
 * classWithRelativeString feeds classFullNameWithRelativeString, and metadataFor feeds
 * modelClassNameForTableName. The only shared state is the static package list, built once when
 * the class loads and searched in order.
 */
package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IJSONSerializable;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class ClassUtility {

	public static final String TAG = ClassUtility.class.getSimpleName();
	
	// Static vars
	
	public static List<String> packageSearchPaths = pathsForPackageSearch();
	
	// Utilities
	
	public static List<String> pathsForPackageSearch(){
		// Order matters: the first package in which a class loads wins, so a class in an earlier
		// package hides a same-named class in a later one.
		List<String> searchPaths = new ArrayList<String>();
		searchPaths.add("com.pelnenix.bearing.client.global.controller");
		searchPaths.add("com.pelnenix.bearing.client.global.helper");
		searchPaths.add("com.pelnenix.bearing.client.global.service");
		searchPaths.add("com.pelnenix.bearing.client.account");
		searchPaths.add("com.pelnenix.bearing.client.eventdirectory.controller");
		searchPaths.add("com.pelnenix.bearing.client.eventdirectory.event");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.controller");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.myschedule");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.gallery");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.contacts.export");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.contacts.view.fragment");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.myschedule.fragment");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.schedule");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.detail");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.detail.fragment");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.survey");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.map");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.map.list");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.messaging.view.fragment");
		searchPaths.add("com.pelnenix.bearing.client.model");
		searchPaths.add("com.pelnenix.bearing.client.model.sync");
		searchPaths.add("com.pelnenix.bearing.client.eventguide.grouprestriction");
        searchPaths.add("com.pelnenix.bearing.client.debug.fragment");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.search");
        searchPaths.add("com.pelnenix.bearing.client.eventguide.activityfeed.presentation.views");

		return searchPaths;
	}
	
	public static Class<? extends SyncObject> classWithRelativeString(String objectClassNameRelative) {
		if (objectClassNameRelative != null) {

			// "Activity" is mapped onto the Session model
			if (objectClassNameRelative.equals("Activity")) {

				// "Activity" becomes Session's simple name and is then searched like any other
				// name.
				objectClassNameRelative = Session.class.getSimpleName();
			}
			Class<? extends SyncObject> classForObject = null;
			for (String objectClassCompletePath : ClassUtility.packageSearchPaths) {
				String classString = null;
				// A name such as "Session.class" is stripped to "Session". Because the variable is
				// overwritten, later iterations take the first branch.
				if (!objectClassNameRelative.contains(".class")) {
					classString = objectClassCompletePath + "." + objectClassNameRelative;
				} 
				else {
					objectClassNameRelative = objectClassNameRelative.replaceAll(".class", "");
					classString = objectClassCompletePath + "." + objectClassNameRelative;
				}

				try {
					// Class.forName either returns a class or throws, so the loop stops at the
					// first package holding the name. Loading the class also runs its static
					// initializers.
					classForObject = (Class<? extends SyncObject>) Class.forName(classString);
					if (classForObject != null)
						break;
				} 
				catch (ClassNotFoundException e) {
					// normal, this path will fail during the searching process
				}
                catch (ClassCastException cce) {
                    CCLogger.error("ClassUtility:classWithRelativeString could not resolve class name = "+
                            objectClassNameRelative+" as a SyncObject subclass");
                }
			}
			// Null when no listed package has a class with this name.
			return classForObject;
		}
		else return null;
	}
	
	/**
	 * Returns the fully qualified class name, or null if no class is found
	 */
	public static String classFullNameWithRelativeString(String objectClassNameRelative) {
		// For example, "Activity" resolves to Session, whose full name is
		// "com.pelnenix.bearing.client.model.Session".
		Class<?> classForObject = classWithRelativeString(objectClassNameRelative);
		return classForObject != null ? classForObject.getName() : null;
	}
	
	public static MdEntity metadataFor(String tableName){
		// Single quotes are doubled so the name stays inside the SQL string literal, for example
		// o'x becomes 'o''x'; only the first matching row is returned.
		String escapedName = tableName != null ? tableName.replace("'", "''") : null;
		return SyncObject.findFirstByCriteria(MdEntity.class, "db_table_name = '" + escapedName + "'");
	}
	
	public static String modelClassNameForTableName(String tableName){
		MdEntity theEntity = metadataFor(tableName);
		// Null when no metadata row matches the table name.
		return theEntity != null ? theEntity.getModelClassBaseName() : null;
	}
	
	public static Method setterForColumnOnObject(String column, Object theObject){
		Method theMethod = null;
		if(theObject != null && column != null){
			Class<?> theClass = theObject.getClass();
			// The property type comes from the entity metadata; a null type means the column is
			// not a known property, and no setter lookup happens.
			Class<?> rawParamType = EntityMetadata.propertyTypeForClassWithName((Class<? extends IJSONSerializable>) theClass, column);
			if(rawParamType != null){
				String camelized = JSONStringUtility.camelizeString(column);
				// The first character is uppercased and "set" prefixed, so a camelized "startTime"
				// gives "setStartTime".
				camelized = "set" + Character.toUpperCase(camelized.charAt(0)) + camelized.substring(1);

				try {
					// getMethod finds public methods only, including inherited ones, and needs an
					// exact parameter type match; if none matches, the method returns null.
					theMethod = theClass.getMethod(camelized, rawParamType);
				} catch (NoSuchMethodException e) {
					// no setter for this column
				}
			}
		}
		
		return theMethod;
	}
}
