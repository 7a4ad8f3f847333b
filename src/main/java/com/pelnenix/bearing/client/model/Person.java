/*
 * Person model for the "people" table. Each accessor maps to one declared column, read or written
 * through the inherited getAsString, getAsList and put. Some values are derived rather than
 * stored. getOrganization falls back from the stored organization name to the linked Organization
 * row. displayName and getInitials both build a FullName from first, last and display name. As an
 * ISocialData it reports the people table and its own oid.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "people")
public class Person extends SyncObject implements Parcelable, IContact, IContactInfo, ISocialData {
	
	/**
	 * Rebuilds Persons through the Parcel constructor, so the parent decides what is restored.
	 */
	public static final Creator<Person> CREATOR = new Creator<Person>() {
        public Person createFromParcel(Parcel in) {
            return new Person(in);
        }
    
        public Person[] newArray(int size) {
            return new Person[size];
        }
    };
	
	public Person() {
	
	}
	
	 public Person(Parcel in) {
		 super(in);
	 }
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Adds this table's columns after the parent's. role_list is the only non-String column
		// and is declared as the raw List type, which getRoleList reads with getAsList.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("first_name", String.class);
		toReturn.put("last_name", String.class);
		toReturn.put("display_name", String.class);
		toReturn.put("title", String.class);
		toReturn.put("bio", String.class);
		toReturn.put("organization_oid", String.class);
		toReturn.put("organization_name", String.class);
		toReturn.put("address", String.class);
		toReturn.put("address_2", String.class);
		toReturn.put("city", String.class);
		toReturn.put("state", String.class);
		toReturn.put("country", String.class);
		toReturn.put("zipcode", String.class);
		toReturn.put("phone_work", String.class);
		toReturn.put("phone_mobile", String.class);
		toReturn.put("phone_other", String.class);
		toReturn.put("phone_other_type", String.class);
		toReturn.put("email", String.class);
		toReturn.put("email_2", String.class);
		toReturn.put("website", String.class);
        toReturn.put("website_2", String.class);
		toReturn.put("twitter_url", String.class);
		toReturn.put("facebook_url", String.class);
		toReturn.put("linkedin_url", String.class);
		toReturn.put("role_list", List.class);
		return toReturn;
	}

    /**
     * Key set of the full declared map, parent columns included.
     */
    public Set<String> propertyNames() {
        return this.propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a column name that is not declared.
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }
	
	/**
	 * DISPLAY NAME
	 */
	public String getDisplayName() {
		return getAsString("display_name");
	}
	public void setDisplayName(String displayName) {
		this.put("display_name", displayName);
	}
	
	
	/**
	 * FIRST NAME
	 */
	public String getFirstName() {
		return getAsString("first_name");
	}
	public void setFirstName(String firstName) {
		this.put("first_name", firstName);
	}
	
	
	/**
	 * LAST NAME
	 */
	public String getLastName() {
		return getAsString("last_name");
	}
	public void setLastName(String lastName) {
		this.put("last_name", lastName);
	}
	
	
	/**
	 * TITLE 
	 */
	public String getTitle() {
		return getAsString("title");
	}
	public void setTitle(String title) {
		this.put("title", title);
	}
	
	
	/**
	 * ROLE LIST 
	 */
	public List<String> getRoleList() {
		// The column is declared as raw List.class, so the String element type is promised only by
		// this method's signature.
		return getAsList("role_list");
	}
	public void setRoleList(List<String> roleList) {
		this.put("role_list", roleList);
	}
	
	
	/**
	 * BIO 
	 */
	public String getBio() {
		return getAsString("bio");
	}
	public void setBio(String bio) {
		this.put("bio", bio);
	}
	
	
	/**
	 * ORGANIZATION NAME
	 */
	public String getOrganizationName() {
		return getAsString("organization_name");
	}
	public void setOrganizationName(String organizationName) {
		this.put("organization_name", organizationName);
	}
	
	
	/**
	 * ORGANIZATION OID
	 */
	public String getOrganizationOid() {
		return getAsString("organization_oid");
	}
	public void setOrganizationOid(String organizationOid) {
		this.put("organization_oid", organizationOid);
	}
	
	
	/**
	 * ADDRESS STREET 1
	 */
	@Override
	public String getAddress() {
		return getAsString("address");
	}
	public void setAddress(String streetOne) {
		this.put("address", streetOne);
	}
	
	
	/**
	 * ADDRESS STREET 2
	 */
	@Override
	public String getAddress2() {
		return getAsString("address_2");
	}
	public void setAddress2(String streetTwo) {
		this.put("address_2", streetTwo);
	}
	
	
	/**
	 * ADDRESS CITY
	 */
	@Override
	public String getCity() {
		return getAsString("city");
	}
	public void setCity(String city) {
		this.put("city", city);
	}
	
	
	/**
	 * ADDRESS STATE
	 */
	@Override
	public String getState() {
		return getAsString("state");
	}
	public void setState(String state) {
		this.put("state", state);
	}
	
	
	/**
	 * ADDRESS COUNTRY
	 */
	@Override
	public String getCountry() {
		return getAsString("country");
	}
	public void setCountry(String country) {
		this.put("country", country);
	}
	
	
	/**
	 * ADDRESS ZIP
	 */
	@Override
	public String getZipcode() {
		return getAsString("zipcode");
	}
	public void setZipcode(String zipcode) {
		this.put("zipcode", zipcode);
	}
	
	
	/**
	 * PHONE WORK
	 */
	@Override
	public String getPhoneWork() {
		return getAsString("phone_work");
	}
	public void setPhoneWork(String phoneWork) {
		this.put("phone_work", phoneWork);
	}
	
	
	/**
	 * PHONE MOBILE
	 */
	@Override
	public String getPhoneMobile() {
		return getAsString("phone_mobile");
	}
	public void setPhoneMobile(String phoneMobile) {
		this.put("phone_mobile", phoneMobile);
	}
	
	
	/**
	 * PHONE OTHER 
	 */
	@Override
	public String getPhoneOther() {
		return getAsString("phone_other");
	}
	public void setPhoneOther(String phoneOther) {
		this.put("phone_other", phoneOther);
	}
	
		
	/**
	 * PHONE OTHER TYPE
	 */
	@Override
	public String getPhoneOtherType() {
		return getAsString("phone_other_type");
	}
	public void setPhoneOtherType(String phoneOtherType) {
		this.put("phone_other_type", phoneOtherType);
	}
	
	
	/**
	 * EMAIL 1
	 */
	@Override
	public String getEmail() {
		return getAsString("email");
	}
	public void setEmail(String emailOne) {
		this.put("email", emailOne);
	}
	
	
	/**
	 * EMAIL 2
	 */
	@Override
	public String getEmail2() {
		return getAsString("email_2");
	}
	public void setEmail2(String emailTwo) {
		this.put("email_2", emailTwo);
	}
	
	
	/**
	 * WEBSITE 1
	 */
	@Override
	public String getWebsite() {
		return getAsString("website");
	}
	public void setWebsite(String website) {
		this.put("website", website);
	}
	
	
	/**
	 * WEBSITE 2
	 */
	@Override
	public String getWebsite2() {
		return getAsString("website_2");
	}
	public void setWebsite2(String website) {
		this.put("website_2", website);
	}
	
	
	/** 
	 * TWITTER URL
	 */
	@Override
	public String getTwitterUrl() {
		return getAsString("twitter_url");
	}
	public void setTwitterUrl(String twitterName) {
		this.put("twitter_url", twitterName);
	}
	
	
	/**
	 * FACEBOOK URL
	 */
	@Override
	public String getFacebookUrl() {
		return getAsString("facebook_url");
	}
	public void setFacebookUrl(String facebookUrl) {
		this.put("facebook_url", facebookUrl);
	}
	
	
	/**
	 * LINKEDIN URL
	 */
	@Override
	public String getLinkedinUrl() {
		return getAsString("linkedin_url");
	}
	@Override
	public String getSocialDataEntityTableName() {
		// Same name as the @DatabaseTable annotation, so social data for a person is keyed by this
		// table plus getOid().
		return "people";
	}
	
	@Override
	public String getSocialDataEntityOid() {
		return getOid();
	}
	
	public void setLinkedinUrl(String linkedinUrl) {
		this.put("linkedin_url", linkedinUrl);
	}
	
	
	/**
	 * Organization name, falling back to the name of the linked
	 * organization when none is stored on the person.
	 */
	public String getOrganization() {
		// Uses the stored name when it is non-empty; TextUtils.isEmpty treats both null and "" as
		// empty. Only then, and only if organization_oid is non-empty, does it look up the
		// Organization and use that row's name. Example: organization_name "" and organization_oid
		// "o7" with a matching row named "North" gives "North". With no matching row, the original
		// "" is returned, not null.
		String org = getOrganizationName();
		if (TextUtils.isEmpty(org)) {
			String orgOid = getOrganizationOid();
			if (!TextUtils.isEmpty(orgOid)) {
				Organization organization = Organization.findFirstByOid(Organization.class, orgOid);
				if (organization != null) {
					org = organization.getOrganizationName();
				}
			}
		}
		return org;
	}
	
	
	/**
	 * utility method to display proper name
	 */
	public String displayName() {
		// Passes display_name alongside first and last name to FullName; the rule for choosing
		// among them lives there.
		return new FullName(this.getFirstName(), this.getLastName(), this.getDisplayName()).toString();
	}
	
	
	/**
	 * Returns the initials for the person.
	 */
    public String getInitials() {
 		// Same inputs as displayName plus the extra argument 202; FullName decides the resulting
 		// text.
 		return new FullName(this.getFirstName(), this.getLastName(), this.getDisplayName(), 202).toString();
	}
	
	@Override
	public String toString() {
		// Debug form holding only oid and display name, e.g. " oid=u1 displayName=null" when no
		// display name is stored.
		StringBuilder sb = new StringBuilder();
		sb.append(" oid=").append(getOid());
		sb.append(" displayName=").append(getDisplayName());
		return sb.toString();
	}
	
	@Override
	public ProfileVisibility getProfileVisibility() {
		// Every person reports PUBLIC visibility, whatever its stored fields hold.
		return IContact.ProfileVisibility.PUBLIC;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
