/*
 * Represents a server-reported deletion: a row in deleted_items naming the table and oid of an
 * entity removed remotely, which is used to remove the matching local record. getMappingFrom
 * renames the JSON keys entity_type and entity_oid to the local column names, and
 * appendExtraDeserializedValues converts the class name the sync delivers into a table name.
 * deleteLocalItem resolves that table name to a model class, finds the object by oid and deletes
 * it. For activities it also removes the activity's reminder and schedule item.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.DatabaseTable;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Reminder;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.net.objectiveresource.ClassUtility;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

@DatabaseTable(tableName = "deleted_items")
public class DeletedItem extends SyncObject implements AggregateMappable
{
    /**
     * Each pair maps a JSON key to a column name. The same table is returned for every object
     * name.
     */
    private static String[][] jsonToColumnMap = { { "entity_type", "entity_table_name"},
                                                  { "entity_oid",  "entity_record_oid"} };

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        // Extends the inherited column map instead of replacing it, so the base SyncObject
        // properties keep their place ahead of these two in insertion order.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);

        return toReturn;
    }

    @Override
    public Set<String> propertyNames()
    {
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName)
    {
        return propertyNamesAndTypes().get(columnName);
    }

    public String getEntityTableName()
    {
        return getAsString("entity_table_name");
    }


    public void setEntityTableName(String entityTableName)
    {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid()
    {
        return getAsString("entity_record_oid");
    }


    public void setEntityRecordOid(String entityRecordOid)
    {
        put("entity_record_oid", entityRecordOid);
    }


    public void deleteLocalItem()
    {
        String entityTableName = getEntityTableName();

        // Entity types that CompassItem recognises share the compass_items table, so the lookup is
        // redirected there before a model class is resolved.
        if (CompassItem.isCompassEntityType(entityTableName))
        {
            entityTableName = "compass_items";
        }

        String classNameToDelete = ClassUtility.modelClassNameForTableName(entityTableName);
        Class<? extends SyncObject> modelClass = ClassUtility.classWithRelativeString(classNameToDelete);

        // An unknown table name yields no class and nothing is deleted. A missing local object is
        // skipped the same way.
        if(modelClass != null)
        {
            SyncObject objectToDelete = SyncObject.findFirstByOid(modelClass, getEntityRecordOid());

            if(objectToDelete != null)
            {
                objectToDelete.delete();

                //If the local item existed, and was deleted from the local database, perform any required clean up
                if (entityTableName.equals("activities"))
                {
                    // The cast relies on the activities table mapping to Session. Cleanup runs
                    // only after a local object was found and deleted, and it compares against the
                    // possibly redirected table name.
                    cleanupDependentItemsActivity((Session)objectToDelete);
                }
            }
        }
    }

    /**
     * Removes at most one reminder and one schedule item tied to the activity, and each only if
     * one is found.
     */
    protected void cleanupDependentItemsActivity(Session activity)
    {
        //Clean up any reminders
        Reminder reminder = Reminder.reminderForRemindable(activity);
        if (reminder != null)
        {
            reminder.delete();
        }

        //Clean up any schedule items
        ScheduleItem scheduleItem = ScheduleItem.scheduleItemForActivity(activity);
        if(scheduleItem != null)
        {
            scheduleItem.delete();
        }
    }

    public String toString()
    {
        return "DeletedItem: " + getEntityTableName() + " -- " + getEntityRecordOid();
    }

    public String[][] getMappingFrom(String objectName)
    {
        return jsonToColumnMap;
    }

    public void appendExtraDeserializedValues(JSONObject inJson, String objectName)
    {
        // We get a class name in the sync here, so we need to convert that back to a table name for this column.
        String tableNameForEntityType = EntityMetadata.tableNameForClassName(getEntityTableName());

        // When EntityMetadata does not know the class name, the received value is left unchanged
        // in the column.
        if (tableNameForEntityType != null)
        {
            setEntityTableName(tableNameForEntityType);
        }
    }
}
