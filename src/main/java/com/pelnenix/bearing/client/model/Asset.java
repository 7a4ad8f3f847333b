/*
 * Models a stored file that points at another record through entity_table_name and
 * entity_record_oid, and turns its paths and URLs into loadables for display. The persisted
 * columns are added to the inherited property map. The thumbnail path and URL live in plain fields
 * outside that map and pass through BucketUtil.parseThumbBucketFlag when read.
 * getThumbnailLoadable and getFullLoadable wrap path/URL pairs first in ThemedLoadable and then in
 * SizedLoadable. CREATOR rebuilds instances from a Parcel through readFromParcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.util.resource.BucketUtil;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.SizedLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedLoadable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName="assets")
public class Asset extends SyncObject implements Parcelable {
	
	/**
	 * Held in plain fields rather than in the property map, so they are not among the columns
	 * propertyNamesAndTypes declares. Set them through their setters before asking for a thumbnail
	 * loadable.
	 */
	private String thumbnailPath;
	private String thumbnailUrl;

	public Asset() {
		super();
	}
	
	/**
	 * Fills the properties from the parcel through the inherited readFromParcel; CREATOR calls
	 * this constructor.
	 */
	public Asset(Parcel source) {
		readFromParcel(source);
	}

	public String getEntityTableName () {
		return getAsString("entity_table_name");
	}
	
	public void setEntityTableName (String entityTableName) {
		put("entity_table_name", entityTableName);
	}
	
	public String getEntityRecordOid () {
		return getAsString("entity_record_oid");
	}
	
	public void setEntityRecordOid (String entityRecordOid) {
		put("entity_record_oid", entityRecordOid);
	}
	
	public String getName () {
		return getAsString("name");
	}
	
	public void setName (String name) {
		put("name", name);
	}
	
	public String getAssetType () {
		return getAsString("asset_type");
	}
	
	public void setAssetType (String assetType) {
		put("asset_type", assetType);
	}
	
	public String getCaption () {
		return getAsString("caption");
	}
	
	public void setCaption (String caption) {
		put("caption", caption);
	}
	
	public String getAssetUrl() {
		return getAsString("asset_url");
	}
	
	public void setAssetUrl (String assetFileName) {
		put("asset_url", assetFileName);
	}
	
	public String getAssetPath() {
		return getAsString("asset_path");
	}
	
	public void setAssetPath (String path) {
		put("asset_path", path);
	}
	
	/**
	 * Returns the stored value after BucketUtil.parseThumbBucketFlag has processed it, not the raw
	 * string passed to setThumbnailUrl; getThumbnailPath works the same way.
	 */
	public String getThumbnailUrl() {
		return BucketUtil.parseThumbBucketFlag(thumbnailUrl);
	}
	
	public void setThumbnailUrl(String url) {
		thumbnailUrl = url;
	}
	
	public String getThumbnailPath() {
		return BucketUtil.parseThumbBucketFlag(thumbnailPath);
	}
	
	public void setThumbnailPath(String path) {
		thumbnailPath = path;
	}
	
	public long getOriginalAssetSize() {
		return getAsLongPrimitive("original_asset_size");
	}
	
	public void setOriginalAssetSize (Long size) {
		put("original_asset_size",size);
	}
	
	/**
	 * Will create a Sized Loadable of the asset with the specified thumbnail width and height.
	 * If no thumbnail is available the asset itself is used, otherwise the asset
	 * serves as the fallback for the thumbnail.
	 * @param thumbnailWidth
	 * @param thumbnailHeight
	 * @return Sized Loadable
	 */
	public SizedLoadable getThumbnailLoadable(int thumbnailWidth, int thumbnailHeight) {
		
		String tPath = getThumbnailPath();
		String tUrl = getThumbnailUrl();
		String path = getAssetPath();
		String url = getAssetUrl();
		
		ILoadable loadable;
		ILoadable backUpLoadable = null;
		
		// Both thumbnail parts are needed. If either one is null, the asset itself is loaded with
		// no backup, so a thumbnail URL without a path still shows the full asset.
		if(tPath == null || tUrl == null) {
			loadable = new ThemedLoadable(path, url); 
		} else {
			// With a complete thumbnail, the thumbnail is loaded first and the asset's own path
			// and URL serve as the backup.
			loadable = new ThemedLoadable(tPath, tUrl);
			backUpLoadable = new ThemedLoadable(path, url);
		}
		
		return new SizedLoadable(loadable, backUpLoadable, thumbnailWidth, thumbnailHeight);
	}
	
	/**
	 * Will create a full size Loadable for the asset. 
	 * @return SizedLoadable
	 */
	public SizedLoadable getFullLoadable () {
		// The asset path and URL must be non-null here, because replace is called on them
		// directly. Each ":size" placeholder becomes "original", so "img/:size/a.png" gives
		// "img/original/a.png".
		String path = this.getAssetPath().replace(":size", "original");
		String url = this.getAssetUrl().replace(":size", "original");
		
		ILoadable loadable = new ThemedLoadable(path,url);
		// Passes no backup loadable and no width or height, unlike the thumbnail variant.
		return new SizedLoadable(loadable, null);
	}
	
	@Override
	public String toString()
	{
		return getFormattedValues("oid", "name", "asset_type", 
				"asset_path", "asset_url");
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Adds the asset columns after the inherited ones. original_asset_size is the only non-string
	 * column among them.
	 */
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("entity_table_name", String.class);
		toReturn.put("entity_record_oid", String.class);
		toReturn.put("name", String.class);
		toReturn.put("asset_type", String.class);
		toReturn.put("caption", String.class);
		toReturn.put("asset_url", String.class);
		toReturn.put("asset_path", String.class);
		toReturn.put("original_asset_size", Long.class);
		
		return toReturn;
	}

	/**
	 * Lets Android rebuild assets from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Asset> CREATOR = new Parcelable.Creator<Asset>() {
		public Asset createFromParcel(Parcel source) {
			return new Asset(source);
		}
		
		public Asset[] newArray(int size) {
			return new Asset[size];
		}
	};

	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}

	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}
}
