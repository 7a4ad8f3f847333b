/*
 * Lets generic code list a model's columns in a fixed order with their Java types, and look up one
 * column's type by name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A model that describes its columns, so it can be read from and written to JSON and the
 * database by column name.
 */
public interface IJSONSerializable {

    /**
     * @return the column names in a fixed order, each with its Java type
     */
    LinkedHashMap<String, Class<?>> propertyNamesAndTypes();

    Set<String> propertyNames();

    Class<?> propertyType(String columnName);
}
