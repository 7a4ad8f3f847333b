package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * A tag that can be attached to other records through taggings
 */
@DatabaseTable(tableName="tags" )
public class Tag extends SyncObject implements Parcelable {

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes()
	{
		// Adds the tag columns after the base columns; the map keeps insertion order.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put( "name", String.class);
		toReturn.put( "tag_type", String.class);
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

	public String getName()
	{
		return getAsString( "name");
	}
	public void setName( String name)
	{
		put( "name", name);	
	}
		public String getTagType()
		{
			return getAsString( "tag_type");
		}
		public void setTagType( String tagType)
		{
			put( "tag_type", tagType);	
		}

		/**
		 * Get a list of tags related to the specified entity object
		 * @param tableName Name of db table 
		 * @param oid oid of record
		 * @return List of tags related to specified entity
		 */
		public static List<Tag> getRelatedTagsForEntity(String tableName, String oid, String orderBy) {
			List<Tag> toReturn = null;

			// An empty table name or oid gives an empty, immutable list and runs no query.
			if( (!TextUtils.isEmpty(tableName)) && (!TextUtils.isEmpty(oid)) ) {
				Class<Tag> toClass = Tag.class;
				// Note: orderBy should only be incorporated if orderBy field makes sense on entity linked by tag
				String criteriaString = String.format(" %s IN (SELECT %s FROM %s WHERE %s='%s' AND %s='%s')", "oid", "tag_oid", "taggings", "entity_table_name", tableName.replace("'", "''"), "entity_record_oid", oid.replace("'", "''"));

				// orderBy goes in unescaped, so callers must pass a column expression only.
				toReturn = SyncObject.findByCriteria( toClass, criteriaString, orderBy);
			} else {
				toReturn = Collections.emptyList();
			}
			return toReturn;
		}



		// Parcelable members
		public Tag(){}
		
		/**
		 * Reads fields in the order the base class wrote them.
		 */
		public Tag(Parcel in ){
			super( in);			
		}
	
		/**
		 * No file descriptors are written, so this returns 0.
		 */
		@Override
		public int describeContents(){ return 0;}
		
		public static final Parcelable.Creator<Tag> CREATOR 
			= new Parcelable.Creator<Tag>() {
			@Override
			public Tag createFromParcel(Parcel in ) {
				return new Tag(in);
			}
	
			@Override
			public Tag[] newArray(int size) {
				return new Tag[size];
			}
		};

		@Override
		public String toString() {
			return "Tag oid=" + this.getOid() + " name=" + this.getName() + " tagType=" + this.getTagType();
		}
}
