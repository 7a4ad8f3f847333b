/*
 * Represents a row of the presenters table, which links a person_oid to an activity_oid with a
 * role and a sort key stored in the SyncObject value store. buildRelatedItems loads the linked
 * Person, that person's Organization and the person's main image Asset into fields. The contact,
 * title, company and avatar getters read those fields and return null while the object they need
 * is missing. getPresentersForActivityWithRelatedItems fetches the rows in sort order and runs
 * buildRelatedItems on each one. The loaded objects and the cached title string travel with the
 * Parcel.
 */
package com.pelnenix.bearing.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "presenters")
public class Presenter extends SyncObject implements Parcelable, IContact {

    private Person       person              = null;
    private Organization organization        = null;
    private Asset        asset               = null;
    /**
     * Cache for getTitleAndCompany, where null means not yet computed; buildRelatedItems sets it
     * back to null.
     */
    private String       titleAndCompany     = null;

    public Presenter() {
        super();
    }

    /**
     * Reads the superclass state first, then person, organization, asset and the cached string, in
     * the same order writeToParcel writes them; each related object may come back null.
     */
    public Presenter(Parcel parcel) {
        super(parcel);
        person = (Person) parcel.readParcelable(Person.class.getClassLoader());
        organization = (Organization) parcel.readParcelable(Organization.class.getClassLoader());
        asset = (Asset) parcel.readParcelable(Asset.class.getClassLoader());
        titleAndCompany = parcel.readString();
    }

    /**
     * Looks up the Person by person_oid. The organization is fetched only when that person has a
     * non-empty organization oid, and the asset only when the person exists; otherwise those two
     * fields keep what they held before. Clearing titleAndCompany last makes the next
     * getTitleAndCompany rebuild it from the fresh data.
     */
    public void buildRelatedItems() {
        person = Person.findFirstByOid(Person.class, getPersonOid());

        if (person != null && !TextUtils.isEmpty(person.getOrganizationOid())) {
            organization = Organization.findFirstByOid(Organization.class, person.getOrganizationOid());
        }

        if (person != null) {
            asset = person.imageMainAsset();
        }

        titleAndCompany = null;
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Adds this table's four columns to the base set. sort_order_key is an Integer and is the
        // column getPresentersForActivity orders by.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("person_oid", String.class);
        toReturn.put("activity_oid", String.class);
        toReturn.put("role", String.class);
        toReturn.put("sort_order_key", Integer.class);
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

    public String getPersonOid() {
        return getAsString("person_oid");
    }

    public void setPersonOid(String personOid) {
        put("person_oid", personOid);
    }

    public String getSessionOid() {
        return getAsString("activity_oid");
    }

    public void setSessionOid(String sessionOid) {
        put("activity_oid", sessionOid);
    }

    public String getRole() {
        return getAsString("role");
    }

    public void setRole(String role) {
        put("role", role);
    }

    /**
     * Every presenter reports PUBLIC, whatever the linked person's settings are.
     */
    @Override
    public ProfileVisibility getProfileVisibility() {
        return ProfileVisibility.PUBLIC;
    }

    public void setSortOrderKey(Integer sortOrderKey) {
        put("sort_order_key", sortOrderKey);
    }

    /**
     * Each address getter delegates to the loaded person and returns null when buildRelatedItems
     * found none.
     */
    @Override
    public String getAddress() {
        return (person != null) ? person.getAddress() : null;
    }

    @Override
    public String getAddress2() {
        return (person != null) ? person.getAddress2() : null;
    }

    @Override
    public String getCity() {
        return (person != null) ? person.getCity() : null;
    }

    @Override
    public String getState() {
        return (person != null) ? person.getState() : null;
    }

    @Override
    public String getZipcode() {
        return (person != null) ? person.getZipcode() : null;
    }

    @Override
    public String getCountry() {
        return (person != null) ? person.getCountry() : null;
    }

    /**
     * Joins a non-empty title and company with ", " and caches the result. Title "Director" with
     * company "Acme" gives "Director, Acme", a company alone gives "Acme", and neither gives an
     * empty string that is also cached. With no person it returns null and caches nothing.
     */
    public String getTitleAndCompany() {

        if (person == null)
            return null;

        if (titleAndCompany == null) {
            StringBuilder builder = new StringBuilder();

            String title = getTitle();
            String companyName = getCompanyName();

            if (!TextUtils.isEmpty(title)) {
                builder.append(title);
            }
            if (!TextUtils.isEmpty(companyName)) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(companyName);
            }

            titleAndCompany = builder.toString();
        }
        return titleAndCompany;
    }

    public String getTitle() {
        return (person == null) ? null : person.getTitle();
    }

    /**
     * Prefers the loaded Organization's name and falls back to the organization name stored on the
     * Person only when no Organization was loaded.
     */
    public String getCompanyName() {
        return (organization == null) ? ((person == null) ? null : person.getOrganizationName()) : organization.getOrganizationName();
    }

    public String getAvatarUrl() {
        return (asset == null) ? null : asset.getAssetUrl();
    }

    public String getDisplayName() {
        return (person == null) ? null : person.displayName();
    }

    public String getInitials() {
        return (person == null) ? null : person.getInitials();
    }

    /**
     * Matches rows on activity_oid, ordered by sort_order_key; no related objects are loaded here.
     */
    public static List<Presenter> getPresentersForActivity(String activityOid) {
        return findByCriteria(Presenter.class, "activity_oid =?", new String[] { activityOid }, "sort_order_key");
    }

    public static List<Presenter> getPresentersForActivityWithRelatedItems(String activityOid) {
        List<Presenter> presenters = getPresentersForActivity(activityOid);

        for (Presenter presenter : presenters)
            presenter.buildRelatedItems();

        return presenters;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the superclass state, then the three related objects and the cache, in the order the
     * Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeParcelable(person, 0);
        dest.writeParcelable(organization, 0);
        dest.writeParcelable(asset, 0);

        dest.writeString(titleAndCompany);
    }

    public static final Parcelable.Creator<Presenter> CREATOR = new Parcelable.Creator<Presenter>() {

        @Override
        public Presenter createFromParcel(Parcel in) {
            return new Presenter(in);
        }

        @Override
        public Presenter[] newArray(int size) {
            return new Presenter[size];
        }
    };
}
