/*
 * Stores one row of the taggings table, linking a tag by its oid to a record named by its table
 * name and oid. Tag.getRelatedTagsForEntity selects tags by matching entity_table_name and
 * entity_record_oid in this table. Each accessor reads or writes one column through the key-value
 * storage inherited from SyncObject.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Associates a Tag with another object 
 */
@DatabaseTable(tableName="taggings" )
public class Tagging extends SyncObject {
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		// Starts from the parent's column map, so the inherited columns come first and these three
		// follow in insertion order.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put( "entity_table_name", String.class);
		toReturn.put( "entity_record_oid", String.class);
		toReturn.put( "tag_oid", String.class);

		return toReturn;
	}

	@Override
	public Set<String> propertyNames() {
		// Rebuilds the whole column map on every call, and propertyType below does the same.
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType( String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
	

	// Class members
	public String getEntityTableName()
	{
		return getAsString( "entity_table_name");
	}
	public void setEntityTableName( String entityTableName)
	{
		put( "entity_table_name", entityTableName);	
	}
	public String getEntityRecordOid()
	{
		return getAsString( "entity_record_oid");
	}
	public void setEntityRecordOid( String entityRecordOid)
	{
		put( "entity_record_oid", entityRecordOid);	
	}
	public String getTagOid() {
		return getAsString( "tag_oid");
	}
	public void setTagOid( String tagOid) {
		put( "tag_oid", tagOid);	
	}
	
	
	
	@Override
	public String toString() {
		return "Tagging oid=" + this.getOid() + " entityTableName=" + this.getEntityTableName() + " entityRecordOid=" + this.getEntityRecordOid() + " tagOid=" + this.getTagOid();
	}
}
