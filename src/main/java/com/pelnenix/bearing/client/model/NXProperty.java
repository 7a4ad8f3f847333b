/*
 * A property row attached to an NXModel: a table name and its column values. Reads go by key.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

/**
 * One property attached to an {@link NXModel}: a table name and its fields (for example
 * "user_properties" with a "role").
 */
public class NXProperty {

    private final String tableName;
    private final ContentValues fields;

    public NXProperty(String tableName, ContentValues fields) {
        this.tableName = tableName;
        // A null map is replaced by an empty one, so getFieldForKey gives null instead of
        // throwing.
        this.fields = fields == null ? new ContentValues() : fields;
    }

    public String tableName() {
        return tableName;
    }

    /**
     * @return the field's value, or null
     */
    public Object getFieldForKey(String key) {
        return fields.get(key);
    }
}
