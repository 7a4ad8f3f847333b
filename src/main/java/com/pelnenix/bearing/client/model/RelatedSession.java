/*
 * Maps rows of related_activities, each of which links two session oids, activity_oid_one and
 * activity_oid_two, on top of the base SyncObject columns. The getters and setters read and write
 * those two keys through getAsString and put. propertyNames and propertyType both derive from
 * propertyNamesAndTypes, so the column list is declared in one place.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Defines the join table schema for many-to-many relationship between sessions
 */
@DatabaseTable(tableName = "related_activities")
public class RelatedSession extends SyncObject {

    public RelatedSession() {
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("activity_oid_one", String.class);
        toReturn.put("activity_oid_two", String.class);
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

    public String getSessionOidOne() {
        return getAsString("activity_oid_one");
    }

    public void setSessionOidOne(String oid) {
        put("activity_oid_one", oid);
    }

    public String getSessionOidTwo() {
        return getAsString("activity_oid_two");
    }

    public void setSessionOidTwo(String oid) {
        put("activity_oid_two", oid);
    }
}
