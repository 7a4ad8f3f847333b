/*
 * Describes one synced entity type in the md_entities table: the database table it lives in, the
 * model class base name, singular and plural display names and an upsync flag, each held as a
 * SyncObject column under the key its accessors use.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "md_entities")
public class MdEntity extends SyncObject {

    /**
     * Reads the same db_table_name key that setDbTableName writes.
     */
    public String getDbTableName() {
        return getAsString("db_table_name");
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Inherited columns come first, then these five in this order; propertyNames and
        // propertyType both answer from this map.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("db_table_name", String.class);
        toReturn.put("model_class_base_name", String.class);
        toReturn.put("singular_display_name", String.class);
        toReturn.put("plural_display_name", String.class);
        toReturn.put("is_upsync", String.class);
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

    public void setDbTableName(String dbTableName) {
        put("db_table_name", dbTableName);
    }

    public String getModelClassBaseName() {
        return getAsString("model_class_base_name");
    }

    public void setModelClassBaseName(String modelClassBaseName) {
        put("model_class_base_name", modelClassBaseName);
    }

    public String getSingularDisplayName() {
        return getAsString("singular_display_name");
    }

    public void setSingularDisplayName(String singularDisplayName) {
        put("singular_display_name", singularDisplayName);
    }

    public String getPluralDisplayName() {
        return getAsString("plural_display_name");
    }

    public void setPluralDisplayName(String pluralDisplayName) {
        put("plural_display_name", pluralDisplayName);
    }

    public void setUpsync(boolean isUpsync) {
        // Boxes the primitive flag with Boolean.valueOf before putting it under is_upsync.
        put("is_upsync", Boolean.valueOf(isUpsync));
    }
}
