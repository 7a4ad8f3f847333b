/*
 * Stores one named setting for a map in the map_settings table as text, tied to the map through
 * map_oid; Map reads these rows by map oid and name and parses the numeric ones, such as
 * map.width.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "map_settings")
public class MapSetting extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("map_oid", String.class);
        toReturn.put("name", String.class);
        // Values are kept as text whatever they stand for, and the reader decides how to parse
        // them.
        toReturn.put("value", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes(). keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getMapOid() {
        return getAsString("map_oid");
    }

    public void setMapOid(String mapOid) {
        put("map_oid", mapOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getValue() {
        return getAsString("value");
    }

    public void setValue(String value) {
        put("value", value);
    }

    @Override
    public String toString() {
        // Joins the four fields with leading spaces for logging, printing null for unset ones.
        return " oid=" + getOid() +
                " mapOid=" + getMapOid() +
                " name=" + getName() +
                " value=" + getValue();
    }
}
