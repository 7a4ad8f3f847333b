/*
 * Adds a single url column to SyncObject and exposes it through INavigable's getUrl, with setUrl
 * writing the same key.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

public class Navigable extends SyncObject implements INavigable {
    @Override
    public String getUrl() {
        return getAsString("url");
    }

    public void setUrl(String value) {
        put("url", value);
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The url column goes after the inherited ones, and propertyType("url") answers
        // String.class from this map.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("url", String.class);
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
}
