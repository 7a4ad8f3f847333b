/*
 * Model for a row of the custom_list_items table in the event database context. It adds five
 * columns to the properties inherited from Navigable and exposes them through typed getters and
 * setters that read and write values keyed by column name.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.annotation.DBContext;

import java.util.LinkedHashMap;
import java.util.Set;

@DBContext(DBContext.DBContextType.EVENT)
@DatabaseTable(tableName = "custom_list_items")
public class CustomListItem extends Navigable {
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Inherited columns come first, and the five columns below are appended after them; the
        // LinkedHashMap keeps that insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("list_name", String.class);
        toReturn.put("list_item_name", String.class);
        toReturn.put("sort_index", Integer.class);
        toReturn.put("platform", String.class);
        toReturn.put("app_url", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Both this method and propertyType rebuild the full map on every call instead of caching
        // it.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        // Returns null for a column name that is not in the map.
        return propertyNamesAndTypes().get(columnName);
    }

    public String getListName() {
        return getAsString("list_name");
    }

    public void setListName(String listName) {
        put("list_name", listName);
    }

    public String getListItemName() {
        return getAsString("list_item_name");
    }

    public void setListItemName(String listItemName) {
        put("list_item_name", listItemName);
    }

    public Integer getSortIndex() {
        return getAsInteger("sort_index");
    }

    public void setSortIndex(Integer sortIndex) {
        put("sort_index", sortIndex);
    }

    public String getPlatform() {
        return getAsString("platform");
    }

    public void setPlatform(String value) {
        put("platform", value);
    }

    public String getAppUrl() {
        return getAsString("app_url");
    }

    public void setAppUrl(String url) {
        put("app_url", url);
    }

    @Override
    public String toString() {
        return getListItemName();
    }
}
