/*
 * Models a banner from the banners table, with phone and tablet asset variants, a link url and an
 * interval in seconds. getBannerAssetUrl picks the tablet URL on tablets when one is set. equals
 * compares the asset path and URL, and hashCode sums the hashes of the declared property values.
 * The static filter loads all banners and drops those that GroupRestriction says the user may not
 * view. CREATOR rebuilds banners from a Parcel through readFromParcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName="banners")
public class Banner extends SyncObject implements Parcelable, INavigable {
	
	public Banner() {
		super();
	}

	/**
	 * Fills the properties from the parcel through the inherited readFromParcel; CREATOR calls it.
	 */
	public Banner(Parcel source) {
		readFromParcel(source);
	}
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds the banner columns after the inherited ones. banner_interval_seconds is the only
		// non-string column among them, and getBannerIntervalSeconds returns it as an int.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("entity_table_name", String.class);
		toReturn.put("entity_record_oid", String.class);
		toReturn.put("name", String.class);
		toReturn.put("caption", String.class);
		toReturn.put("asset_url", String.class);
		toReturn.put("asset_path", String.class);
		toReturn.put("asset_tablet_path", String.class);
		toReturn.put("asset_tablet_url", String.class);
		toReturn.put("url", String.class);
		toReturn.put("banner_interval_seconds", Integer.class);
		return toReturn;
	}
	
	@Override
	public Set<String> propertyNames() {
		return propertyNamesAndTypes().keySet();
	}
	
	@Override
	public Class<?> propertyType(String columnName) {
		return propertyNamesAndTypes().get(columnName);
	}

	public String getAssetPath () {
		return getAsString("asset_path");
	}
	
	public void setAssetPath (String url) {
		put("asset_path", url);
	}
	
	public String getAssetUrl() {
		return getAsString("asset_url");
	}
	
	public void setAssetUrl (String assetFileName) {
		put("asset_url", assetFileName);
	}
	
	public String getUrl() {
		return getAsString("url");
	}
	
	public void setUrl (String url) {
		put("url", url);
	}
	
	public String getAssetTabletPath () {
		return getAsString("asset_tablet_path");
	}
	
	public void setAssetTabletPath (String path) {
		put("asset_tablet_path", path);
	}
	
	public String getAssetTabletUrl() {
		return getAsString("asset_tablet_url");
	}
	
	public void setAssetTabletUrl (String url) {
		put("asset_tablet_url", url);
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
	
	public String getCaption () {
		return getAsString("caption");
	}
	
	public void setCaption (String caption) {
		put("caption", caption);
	}
	
	public int getBannerIntervalSeconds() {
		return getAsInteger("banner_interval_seconds");
	}
	
	public void setBannerIntervalSeconds (Integer bannerIntervalSeconds) {
		put("banner_interval_seconds", bannerIntervalSeconds);
	}
	
	/**
	 * 
	 * @return returns a tablet banner asset if it exists, else returns a phone banner asset 
	 * for all devices
	 */
	public String getBannerAssetUrl() {
		// Falls back to the phone URL on a tablet whose tablet URL is null or empty, and always
		// uses it on phones.
		if (ApplicationDelegate.isTablet() && !TextUtils.isEmpty(this.getAssetTabletUrl())) {			
			return getAssetTabletUrl();
		}
		return getAssetUrl();
	}
	
	@Override
	public boolean equals(Object otherBanner) {
		// Null or any non-Banner object gives false. Two banners with equal asset path and URL are
		// equal even when their oids, names, links or tablet assets differ.
		boolean result = false;
		
		if(otherBanner != null &&
		   otherBanner instanceof Banner) {
			result = true;
			Banner compareTo = (Banner) otherBanner;
			// A null asset path or URL on either banner is treated as "".
			if((!this.safeGetAssetPath().equals(compareTo.safeGetAssetPath()))
					|| (!this.safeGetAssetUrl().equals(compareTo.safeGetAssetUrl()))) {
				result = false;
			}
		}
		return result;
		
	}
	
	/**
	 * Returns "" for a null path, so equals can call equals on it without a null check;
	 * safeGetAssetUrl does the same for the URL.
	 */
	private String safeGetAssetPath () {
		String assetPath = this.getAssetPath();
		return ( assetPath != null ) ? assetPath : "";
	}
	
	private String safeGetAssetUrl () {
		String assetUrl	= this.getAssetUrl();
		return ( assetUrl != null ) ? assetUrl : "";
	}

	@Override
	public int hashCode() {
		// Adds the hash of each non-null property value in declared column order. Null values add
		// nothing, and the int sum wraps around on overflow.
		int result = 0;
		for(String columnName: propertyNamesAndTypes().keySet()) {
			Object value = this.get(columnName);
			if(value != null)
				result += value.hashCode();
		}

		return result;
	}
	
	@Override
	public String toString() {
		return getFormattedValues("oid", "name", "url", "asset_path");
	}

	/**
	 * The selected event's banners the user may see, in table order. A banner restricted to
	 * groups (group_restrictions) shows only to members of one of them.
	 */
	public static List<Banner> getFilteredListByUserEventPermissions() {
		// Checks each banner's oid against GroupRestriction for the banners table, and removes
		// refused banners from the same list that is returned.
		final List<Banner> banners = allObjectsOfClass(Banner.class);
		// Backwards, so a removal does not shift the indices still to visit.
		for (int i = banners.size() - 1; i >= 0; i--) {
			if (!GroupRestriction.isUserAllowedToViewEntity("banners", banners.get(i).getOid())) {
				banners.remove(i);
			}
		}
		return banners;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Lets Android rebuild banners from a Parcel through the Parcel constructor.
	 */
	public static final Parcelable.Creator<Banner> CREATOR = new Parcelable.Creator<Banner>() {
		public Banner createFromParcel(Parcel source) {
			return new Banner(source);
		}
		
		public Banner[] newArray(int size) {
			return new Banner[size];
		}
	};
	
}
