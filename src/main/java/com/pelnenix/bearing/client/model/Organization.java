/*
 * Organization model stored in the "organizations" table. Each getter or setter reads or writes
 * one named column through the inherited getAsString, getAsBoolean and put calls.
 * propertyNamesAndTypes declares those same column names with their Java types, on top of the
 * parent's columns. A key used by an accessor must match a key declared there, so a new field
 * needs both. Parcel restore goes entirely through the parent's Parcel constructor.
 * getLocationName is the one accessor that can consult another table: it can turn a location oid
 * into a Location's name.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedHashMap;
import java.util.Set;

@DatabaseTable(tableName = "organizations")
public class Organization extends SyncObject implements Parcelable, IContact, IContactInfo, ISocialData {
	
	/**
	 * Factory the platform uses to rebuild Organizations from a Parcel. It delegates to the Parcel
	 * constructor, so what the parent reads from the parcel defines the restored state.
	 */
	public static final Creator<Organization> CREATOR = new Creator<Organization>() {
        public Organization createFromParcel(Parcel in) {
            return new Organization(in);
        }

        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
	
	public Organization() {
		
	}
	/**
	 * Adds no parcel reading of its own; whatever super(in) restores is the whole restored object.
	 */
	public Organization(Parcel in) {
		super(in);
	}
	
	
	@Override
	public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
		// Starts from the parent's map so inherited columns come first, then appends this table's
		// columns in the order written. LinkedHashMap keeps insertion order, so propertyNames()
		// iterates the parent keys, then organization_name, address and so on. If a key put here
		// is already declared by the parent, it keeps its original position but takes the type
		// given here.
		LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
		toReturn.put("organization_name", String.class);
		toReturn.put("address", String.class);
		toReturn.put("address_2", String.class);
		toReturn.put("city", String.class);		
		toReturn.put("state", String.class);
		toReturn.put("zipcode", String.class);
		toReturn.put("country", String.class);		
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
		toReturn.put("org_description", String.class);
		toReturn.put("location_name", String.class);
		toReturn.put("location_oid", String.class);
        // is_sponsor is the only non-String column this class declares; getIsSponsor reads it with
        // getAsBoolean to match.
        toReturn.put("is_sponsor", Boolean.class);
        toReturn.put("lead_retrieval_survey_oid", String.class);
        toReturn.put("custom_one", String.class);
        toReturn.put("custom_two", String.class);
        toReturn.put("custom_three", String.class);
        toReturn.put("custom_four", String.class);
        toReturn.put("custom_five", String.class);
        toReturn.put("sponsorship_level_oid", String.class);
		return toReturn;
	}

    /**
     * Key set of the full declared map, parent columns included, taken fresh from
     * propertyNamesAndTypes on each call.
     */
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }

    /**
     * Returns null for a column name that propertyNamesAndTypes does not declare, because Map.get
     * gives null for a missing key.
     */
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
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
	public void setTwitterUrl(String twitterUrl) {
		this.put("twitter_url", twitterUrl);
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
	public void setLinkedinUrl(String linkedinUrl) {
		this.put("linkedin_url", linkedinUrl);
	}
	
	@Override
	public String getSocialDataEntityTableName() {
		return "organizations";
	}
	
	@Override
	public String getSocialDataEntityOid() {
		return getOid();
	}
	
	/**
	 * ORG DESCRIPTION
	 */
	public String getOrgDescription() {
		return getAsString("org_description");
	}
	public void setOrgDescription(String orgDescription) {
		this.put("org_description", orgDescription);
	}

    /**
     * IS SPONSOR
     */
    public Boolean getIsSponsor() {
        // Returns a boxed Boolean, unlike the String getters, so callers that unbox it must allow
        // for a null.
        return getAsBoolean("is_sponsor");
    }
    public void setIsSponsor(Boolean isSponsor) {
        this.put("is_sponsor", isSponsor);
    }

	
	/**
	 * LOCATION OID
	 */
	public String getLocationOid() {
		return getAsString("location_oid");
	}
	public void setLocationOid(String locationOid) {
		this.put("location_oid", locationOid);
	}

    /**
     * LEAD RETRIEVAL SURVEY OID
     */
    public String getLeadRetrievalSurveyOid() {
        return getAsString("lead_retrieval_survey_oid");
    }
    public void setLeadRetrievalSurveyOid(String surveyOid) {
        this.put("lead_retrieval_survey_oid", surveyOid);
    }

    /**
     * CUSTOM ONE
     */
    public String getColCustomOne() {
        return getAsString("custom_one");
    }
    public void setColCustomOne(String name) {
        this.put("custom_one", name);
    }

    /**
     * CUSTOM TWO
     */
    public String getColCustomTwo() {
        return getAsString("custom_two");
    }
    public void setColCustomTwo(String name) {
        this.put("custom_two", name);
    }

    /**
     * CUSTOM THREE
     */
    public String getColCustomThree() {
        return getAsString("custom_three");
    }
    public void setColCustomThree(String name) {
        this.put("custom_three", name);
    }

    /**
     * CUSTOM FOUR
     */
    public String getColCustomFour() {
        return getAsString("custom_four");
    }
    public void setColCustomFour(String name) {
        this.put("custom_four", name);
    }

    /**
     * CUSTOM FIVE
     */
    public String getColCustomFive() {
        return getAsString("custom_five");
    }
    public void setColCustomFive(String name) {
        this.put("custom_five", name);
    }
	
	/**
	 * LOCATION NAME
	 */
	public String getLocationName() {
        // Picks its source by whether location_oid is set. With a null oid it returns the stored
        // location_name column. With an oid it looks up that Location and returns its name,
        // ignoring any stored location_name. If the oid is set but no Location is found, the
        // result is null even when location_name holds text. An empty-string oid is not null, so
        // it still triggers the lookup.
        String locationName;
        if (this.getLocationOid() == null) {
            locationName = getAsString("location_name");
        }
        else {
            Location location = Location.findFirstByOid(Location.class, this.getLocationOid());
            if (location != null) {
                locationName = location.getName();
            }
            else {
                locationName = null;
            }
        }
        return locationName;
	}
	/**
	 * Writes only the stored column. While location_oid is non-null, getLocationName will not
	 * return this value.
	 */
	public void setLocationName(String locationName) {
		this.put("location_name", locationName);
	}

    /**
     * SPONSORSHIP LEVEL OID
     */
    public String getSponsorshipLevelOid() {
        return getAsString("sponsorship_level_oid");
    }
    public void setSponsorshipLevelOid(String oid) {
        this.put("sponsorship_level_oid", oid);
    }
    
    
	@Override
	public String toString() {
		// Debug summary of just oid, name and sponsor flag, e.g. " oid=o1 organizationName=X
		// isSponsor=true", with a leading space; a missing value appends as the text null.
		StringBuilder sb = new StringBuilder();
		sb.append(" oid=").append(getOid());
		sb.append(" organizationName=").append(getOrganizationName());
        sb.append(" isSponsor=").append(getIsSponsor());
		return sb.toString();
	}
	
	/**
	 * Every organization reports PUBLIC visibility, whatever its stored fields hold.
	 */
	@Override
	public ProfileVisibility getProfileVisibility() {
		return IContact.ProfileVisibility.PUBLIC;
	}
	
	/*******************************
	 * 
	 * PARCELABLE METHODS
	 */
	
	@Override
	public int describeContents() {
		// 0 tells the platform that the parcelled form carries no special objects such as file
		// descriptors.
		return 0;
	}

	
	
	
}
