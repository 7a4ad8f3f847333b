/*
 * Persists a md_views row through SyncObject's keyed column store, with an entity table name and a
 * view name read and written by the accessors under the same keys.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * MdView links an entity table to a view name.
 */
@DatabaseTable(tableName = "md_views")
public class MdView extends SyncObject {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds the two columns after the inherited ones; propertyNames and propertyType both
        // derive from this map, so a column missing here is unknown to them.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("view_name", String.class);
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

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getViewName() {
        return getAsString("view_name");
    }

    public void setViewName(String viewName) {
        put("view_name", viewName);
    }
}
