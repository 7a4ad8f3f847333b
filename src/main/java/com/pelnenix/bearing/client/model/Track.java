/*
 * Maps one row of the tracks table, holding a name, a description, a color and a sequence number,
 * onto the key-value storage inherited from SyncObject.
 */
package com.pelnenix.bearing.client.model;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable( tableName="tracks")
public class Track extends SyncObject {
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		// Adds the four track columns after the inherited ones; propertyNames and propertyType
		// below rebuild this map on every call.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put( "name", String.class);
		toReturn.put( "track_description", String.class);
		toReturn.put( "color", Integer.class);
		toReturn.put( "sequence_number", Integer.class);
		
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType( String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}


	// Class members
	public String getName()
	{
		return getAsString( "name");
	}
	public void setName( String name)
	{
		put( "name", name);	
	}
	public String getTrackDescription()
	{
		return getAsString( "track_description");
	}
	public void setTrackDescription( String trackDescription)
	{
		put( "track_description", trackDescription);	
	}
	public String getColor()
	{
		return getAsString( "color");
	}
	public void setColor( String color)
	{
		put( "color", color);	
	}
	/**
	 * Returns a primitive int through getAsIntPrimitive, while the setter accepts a nullable
	 * Integer.
	 */
	public int getSequenceNumber()
	{
		return getAsIntPrimitive( "sequence_number"); 
	}
	public void setSequenceNumber( Integer sequenceNumber)
	{
		put( "sequence_number", sequenceNumber);	
	}
	
	@Override
	public String toString() {
		return " oid=" + this.getOid() + " name=" + this.getName() + " sequence=" + this.getSequenceNumber();
	}
}
