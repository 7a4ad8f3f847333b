/*
 * Page model stored in the "pages" table, with just a name column and a description column on top
 * of the parent's columns. The accessors read and write those keys through the inherited
 * getAsString and put. The Parcel constructor leaves all restoring to the parent.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "pages")
public class Page extends SyncObject implements Parcelable {

	public static final Parcelable.Creator<Page> CREATOR = new Parcelable.Creator<Page>() {
        public Page createFromParcel(Parcel in) {
            return new Page(in);
        }
    
        public Page[] newArray(int size) {
            return new Page[size];
        }
    };
	
	public Page() {
		
	}
	
	 public Page(Parcel in) {
		 super(in);
	 }
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Parent columns come first, then name and description in that order; the accessors below
		// must use these exact keys.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("description", String.class);
		return toReturn;
	}

    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    /**
     * Returns null for a column name that is not declared.
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }


	
	/**
	 * NAME
	 */
	public String getName() {
		return getAsString("name");
	}
	public void setName(String name) {
		this.put("name", name);
	}
	
	/**
	 * DESCRIPTION
	 */
	public String getDescription() {
		return getAsString("description");
	}
	public void setDescription(String roleDescription) {
		this.put("description", roleDescription);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public String toString() {
		// Debug form such as " oid=p1 name=Home description=null"; StringBuilder appends a missing
		// value as the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(" oid=").append(getOid());
		sb.append(" name=").append(getName());
		sb.append(" description=").append(getDescription());
		return sb.toString();
	}	
}
