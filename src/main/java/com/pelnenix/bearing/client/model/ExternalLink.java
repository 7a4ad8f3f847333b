/*
 * Represents one row of external_links as a Navigable with a display name, a reference to an
 * entity by table name and record oid, and a type string. The note text accessors read and write
 * that type column, and toString shows only the oid and display name.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "external_links")
public class ExternalLink extends Navigable {

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Builds on the Navigable columns, appending these four after them in insertion order; the
        // map is rebuilt on every propertyNames or propertyType call.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("display_name", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("type", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String propertyName) {
        return this.propertyNamesAndTypes().get(propertyName);
    }

    public String getEntityTableName() {
        return this.getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return this.getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        this.put("entity_record_oid", entityRecordOid);
    }


    public String getNoteText() {
        return this.getAsString("type");
    }

    public void setNoteText(String noteText) {
        this.put("type", noteText);
    }

    public String getDisplayName() {
        return this.getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        this.put("display_name", displayName);
    }


    @Override
    public String toString() {
        // Prints the label coid for the oid, followed by the display name; other columns are left
        // out.
        return " coid=" + getOid() + " displayName=" + getDisplayName();
    }

}
