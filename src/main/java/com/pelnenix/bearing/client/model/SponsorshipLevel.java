/*
 * Describes a sponsorship level stored in the sponsorship_levels table, as a SyncObject with two
 * extra columns, name and position. Values live in the SyncObject storage and are read and written
 * through its getAs and put calls. The Parcel constructor hands all reading to SyncObject.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "sponsorship_levels")
public class SponsorshipLevel extends SyncObject implements Parcelable {

	public SponsorshipLevel() {
		super();
	}

	public SponsorshipLevel(Parcel in) {
		super(in);
	}

	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds name and position after the parent's columns, and the LinkedHashMap keeps that
		// order.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("name", String.class);
		toReturn.put("position", Integer.class);
		return toReturn;
	}

	@Override
	public Set<String> propertyNames() {
		// Both lookups rebuild the map on every call, so they always match propertyNamesAndTypes.
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

	public String getName() {
		return getAsString("name");
	}

	public void setName(String name) {
		put("name", name);
	}

	public int getPosition() {
		Integer position = getAsInteger("position");
		// A missing or null position reads as 0.
		return position != null ? position : 0;
	}

	public void setPosition(Integer position) {
		put("position", position);
	}

	public static final Parcelable.Creator<SponsorshipLevel> CREATOR = new Parcelable.Creator<SponsorshipLevel>() {
		public SponsorshipLevel createFromParcel(Parcel in) {
			return new SponsorshipLevel(in);
		}

		public SponsorshipLevel[] newArray(int size) {
			return new SponsorshipLevel[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}
}
