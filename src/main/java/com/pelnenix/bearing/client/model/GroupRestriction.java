/*
 * Maps a row linking a group oid to one record of another table, named by table name and record
 * oid, and decides whether the user's groups may see such records. A record with no restriction
 * rows is always visible. A restricted record is visible only when at least one of its restricting
 * groups appears in user_groups. Both SQL builders double single quotes in the values they place
 * inside quoted literals.
 */
package com.pelnenix.bearing.client.model;

import android.database.Cursor;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Row of the 'group_restrictions' table.
 */
@SuppressWarnings("unused")
@DatabaseTable(tableName=GroupRestriction.TABLE_NAME)
public class GroupRestriction extends SyncObject {

    public static final String TABLE_NAME = "group_restrictions";

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The inherited column map is extended in place, so these three columns follow the
        // parent's columns in insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("group_oid", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() { return propertyNamesAndTypes().keySet(); }

    @Override
    public Class<?> propertyType(String columnName) { return propertyNamesAndTypes().get(columnName); }

    public  void setGroupOid(String groupOid) {
        this.put("group_oid", groupOid);
    }

    public  String getGroupOid() {
        return this.getAsString("group_oid");
    }


    public  void setEntityTableName(String entityTableName) {
        this.put("entity_table_name", entityTableName);
    }

    public  String getEntityTableName() { return this.getAsString("entity_table_name"); }


    public  void setEntityRecordOid(String entityOid) {
        this.put("entity_record_oid", entityOid);
    }

    public String getEntityRecordOid() { return this.getAsString("entity_record_oid");}

    public static String getRawQueryForEntity(String entity){
        // The subquery groups restriction rows per record and counts those whose group is found in
        // user_groups. The outer LEFT JOIN leaves accessible NULL for unrestricted records, so
        // they pass the WHERE. Example: a record restricted to two groups, one of them in
        // user_groups, gives COUNT 1 > 0, so accessible = 1 and the record is kept.
        return String.format("SELECT entity.* "
                + " FROM %s entity "
                + " LEFT OUTER JOIN ( "
                + "   SELECT entity_record_oid, COUNT(g.oid) > 0 AS accessible "
                + "   FROM group_restrictions gr "
                + "   LEFT JOIN user_groups g ON (gr.group_oid = g.oid) "
                + "   WHERE entity_table_name = '%s' "
                + "   GROUP BY gr.entity_record_oid "
                + " ) gr ON (entity.oid = gr.entity_record_oid) "
                + " WHERE (gr.accessible IS NULL OR gr.accessible = 1);", entity, escapeSqlLiteral(entity));
    }

    public static boolean isUserAllowedToViewEntity(String entityTableName, String entityOid){
        // Starts true because an empty result means the record has no restriction rows at all.
        boolean allowed = true;
        String query = String.format("SELECT COUNT(ug.oid) > 0 AS accessible"
                + " FROM group_restrictions AS gr"
                + " LEFT OUTER JOIN user_groups AS ug ON (gr.group_oid = ug.oid)"
                + " WHERE gr.entity_table_name = '%s'"
                + " AND gr.entity_record_oid = '%s'"
                + " GROUP BY gr.entity_record_oid;", escapeSqlLiteral(entityTableName), escapeSqlLiteral(entityOid));
        Cursor cursor = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(query);
        // GROUP BY on a single record yields at most one row, so a zero count means no
        // restrictions apply.
        if (cursor != null && cursor.getCount() != 0) {
            if(cursor.moveToNext()){
                // The boolean expression comes back as text, so only "1" grants access and "0"
                // denies it.
                allowed = cursor.getString(0).equals("1");
            }
            cursor.close();
        } else if (cursor != null) {
            // No restrictions for this entity
            cursor.close();
        }
        return allowed;
    }

    // Doubles single quotes so the value can sit inside a quoted SQL literal
    private static String escapeSqlLiteral(String value) {
        // A null value passes through unchanged, and String.format then writes it as the text
        // null. For example, O'Brien becomes O''Brien.
        return value == null ? null : value.replace("'", "''");
    }
}
