/*
 * Holds one table's sync summary: counts of new, updated and deleted rows, plus the URLs for
 * fetching changes and deletions. Its accessors read and write its own fields, not the inherited
 * put and getAsString storage that DeletedItem uses. The declared property map lists only its own
 * six columns.
 */
package com.pelnenix.bearing.client.model.sync;

import com.pelnenix.bearing.client.model.SyncObject;

import java.util.LinkedHashMap;
import java.util.Set;

public class SyncRowCount extends SyncObject
{
    String _tableName, _changesUrl, _deletionsUrl;
    /**
     * The counts start at zero so that totalSyncCount works before any setter is called. Setting
     * one to null makes totalSyncCount throw when unboxing.
     */
    Integer _newCount = 0, _updatedCount = 0, _deletedCount = 0;


    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
    {
        // This is a fresh map, not the superclass one, so only these six columns are declared, in
        // this order.
        LinkedHashMap<String, Class<?>> toReturn = new LinkedHashMap<String, Class<?>>();

        toReturn.put("table_name", String.class);
        toReturn.put("new_count", Integer.class);
        toReturn.put("updated_count", Integer.class);
        toReturn.put("deleted_count", Integer.class);
        toReturn.put("changes_url", String.class);
        toReturn.put("deletions_url", String.class);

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


    public String getTableName()
    {
        return _tableName;
    }

    public void setTableName(String _tableName)
    {
        this._tableName = _tableName;
    }

    public Integer getNewCount()
    {
        return _newCount;
    }

    public void setNewCount(Integer _newCount)
    {
        this._newCount = _newCount;
    }

    public Integer getUpdatedCount()
    {
        return _updatedCount;
    }

    public void setUpdatedCount(Integer _updatedCount)
    {
        this._updatedCount = _updatedCount;
    }

    public Integer getDeletedCount()
    {
        return _deletedCount;
    }

    public void setDeletedCount(Integer _deletedCount)
    {
        this._deletedCount = _deletedCount;
    }


    public String getChangesUrl()
    {
        return _changesUrl;
    }

    public void setChangesUrl(String _changesUrl)
    {
        this._changesUrl = _changesUrl;
    }

    public String getDeletionsUrl()
    {
        return _deletionsUrl;
    }

    public void setDeletionsUrl(String _deletionsUrl)
    {
        this._deletionsUrl = _deletionsUrl;
    }



    public Integer totalSyncCount()
    {
        // Sums the three counts. For example, 2 new, 5 updated and 1 deleted gives 8.
        return _deletedCount + _newCount + _updatedCount;
    }

    @Override
    public String toString()
    {
        // Includes the inherited oid alongside this object's own fields.
        return " oid=" + getOid() + " table=" + getTableName() + " new(" + getNewCount() + ") updated (" + getUpdatedCount() + ") deleted (" + getDeletedCount() + ") deletionsUrl=" + getDeletionsUrl() + " changesUrl=" + getChangesUrl();
    }
}
