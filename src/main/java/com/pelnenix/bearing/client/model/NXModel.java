/*
 * Adds detail to a full text search hit, which is known only by its oid. findModels looks the oid
 * up as a Person and wraps the person's stored values as a "people" model. Each non-empty role
 * becomes an NXProperty of "user_properties" with one "role" field. Callers then read columns
 * through getFieldForKey and the role rows through getNXProperties.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A stored record seen through its table name and values, with the properties attached to it (for
 * a person: the roles, as "user_properties" with a "role" field). Used to add details to full
 * text search results, which only know a table name and an oid.
 */
public class NXModel {

    private final String tableName;
    private final ContentValues values;
    private final List<NXProperty> properties;

    public NXModel(String tableName, ContentValues values, List<NXProperty> properties) {
        this.tableName = tableName;
        // Null values and properties are replaced by empty ones, so the getters never fail.
        // getFieldForKey then gives null for any missing key.
        this.values = values == null ? new ContentValues() : values;
        this.properties = properties == null ? new ArrayList<NXProperty>() : properties;
    }

    /**
     * Finds the records with this oid. Only people are looked up, since only their properties
     * (roles) are shown.
     *
     * @return the records found; empty, never null
     */
    public static List<NXModel> findModels(Context context, String oid) {
        // An empty or null oid returns an immutable empty list without querying, so callers must
        // not add to the result.
        if (TextUtils.isEmpty(oid)) {
            return Collections.emptyList();
        }
        List<NXModel> models = new ArrayList<NXModel>();
        Person person = SyncObject.findFirstByOid(Person.class, oid);
        if (person != null) {
            List<NXProperty> properties = new ArrayList<NXProperty>();
            // Each role gets its own property, and empty roles are skipped. For example, roles
            // "speaker", "" and "exhibitor" give two properties.
            for (String role : person.getRoleList()) {
                if (!TextUtils.isEmpty(role)) {
                    ContentValues fields = new ContentValues();
                    fields.put("role", role);
                    properties.add(new NXProperty("user_properties", fields));
                }
            }
            // Only the person lookup adds a model, so the list holds at most one entry.
            models.add(new NXModel("people", person.getContentValues(), properties));
        }
        return models;
    }

    public String tableName() {
        return tableName;
    }

    public Object getFieldForKey(String key) {
        return values.get(key);
    }

    public List<NXProperty> getNXProperties() {
        return properties;
    }
}
