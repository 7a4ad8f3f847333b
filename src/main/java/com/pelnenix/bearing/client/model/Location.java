/*
 * Holds one place record of the locations table as named column values kept by SyncObject: each
 * getter reads a column through getAsString, getAsDouble or getAsBoolean, and each setter writes
 * it with put under the same key. The column list from propertyNamesAndTypes is what propertyNames
 * and propertyType answer from, so a new field needs a key there as well as an accessor pair.
 * Contact and social fields serve IContactInfo and ISocialData, and the record can also query the
 * v_map_locations view for rows tied to both it and its map.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.graphics.Rect;

import com.pelnenix.bearing.client.util.db.StorageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Maps to the locations table, and its values live in SyncObject's keyed store rather than in Java
 * fields of their own.
 */
@DatabaseTable(tableName = "locations")
public class Location extends SyncObject implements IContactInfo, ISocialData {

    protected Rect bounds = null;

    /**
     * Starts from the inherited columns and appends this table's, so in the LinkedHashMap the
     * inherited names come first and these follow in the order written here; a key already present
     * from the parent keeps its first position and only its type is replaced.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("map_oid", String.class);
        toReturn.put("name", String.class);
        toReturn.put("location_description", String.class);
        toReturn.put("main_sponsor", String.class);
        toReturn.put("latitude", Double.class);
        toReturn.put("longitude", Double.class);
        toReturn.put("coordinates", String.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        toReturn.put("is_persisted", Boolean.class);
        toReturn.put("website", String.class);
        toReturn.put("website_2", String.class);
        toReturn.put("phone_mobile", String.class);
        toReturn.put("phone_work", String.class);
        toReturn.put("phone_other", String.class);
        toReturn.put("phone_other_type", String.class);
        toReturn.put("email", String.class);
        toReturn.put("email_2", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("linkedin_url", String.class);
        toReturn.put("facebook_url", String.class);
        return toReturn;
    }

    /**
     * Rebuilds the column map on every call and returns its keys, so the names keep the
     * inherited-then-local order.
     */
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes(). keySet();
    }

    /**
     * A plain map lookup, so a name that is not a column gives null; for example
     * propertyType("latitude") gives Double.class.
     */
    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    public Boolean getIsPersisted() {
        return getAsBoolean("is_persisted");
    }

    public void setIsPersisted(Boolean isPersisted) {
        put("is_persisted", isPersisted);
    }

    public String getMapOid() {
        return getAsString("map_oid");
    }

    public void setMapOid(String mapOid) {
        put("map_oid", mapOid);
    }

    public String getName() {
        return getAsString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getLocationDescription() {
        return getAsString("location_description");
    }

    public void setLocationDescription(String locationDescription) {
        put("location_description", locationDescription);
    }

    public String getMainSponsor() {
        return getAsString("main_sponsor");
    }

    public void setMainSponsor(String mainSponsor) {
        put("main_sponsor", mainSponsor);
    }

    public Double getLatitude() {
        return getAsDouble("latitude");
    }

    public void setLatitude(Double latitude) {
        put("latitude", latitude);
    }

    public Double getLongitude() {
        return getAsDouble("longitude");
    }

    public void setLongitude(Double longitude) {
        put("longitude", longitude);
    }

    /**
     * The coordinates text is a column of its own and is not derived from, or kept in step with,
     * latitude and longitude here.
     */
    public String getCoordinates() {
        return getAsString("coordinates");
    }

    public void setCoordinates(String coordinates) {
        put("coordinates", coordinates);
    }

    @Override
    public String getAddress() {
        return getAsString("address");
    }

    public void setAddress(String streetOne) {
        put("address", streetOne);
    }

    @Override
    public String getAddress2() {
        return getAsString("address_2");
    }

    public void setAddress2(String streetTwo) {
        put("address_2", streetTwo);
    }

    @Override
    public String getCity() {
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState() {
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    @Override
    public String getCountry() {
        return getAsString("country");
    }

    public void setCountry(String country) {
        put("country", country);
    }

    @Override
    public String getZipcode() {
        return getAsString("zipcode");
    }

    public void setZipcode(String zipcode) {
        put("zipcode", zipcode);
    }

    @Override
    public String getPhoneWork() {
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }

    @Override
    public String getPhoneMobile() {
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }

    @Override
    public String getPhoneOther() {
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }

    @Override
    public String getPhoneOtherType() {
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }

    @Override
    public String getEmail() {
        return getAsString("email");
    }

    public void setEmail(String emailOne) {
        put("email", emailOne);
    }

    @Override
    public String getEmail2() {
        return getAsString("email_2");
    }

    public void setEmail2(String emailTwo) {
        put("email_2", emailTwo);
    }

    @Override
    public String getWebsite() {
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    @Override
    public String getWebsite2() {
        return getAsString("website_2");
    }

    public void setWebsite2(String website) {
        put("website_2", website);
    }

    @Override
    public String getTwitterUrl() {
        return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterName) {
        put("twitter_url", twitterName);
    }

    @Override
    public String getFacebookUrl() {
        return getAsString("facebook_url");
    }

    public void setFacebookUrl(String facebookUrl) {
        put("facebook_url", facebookUrl);
    }

    @Override
    public String getLinkedinUrl() {
        return getAsString("linkedin_url");
    }

    // social data entity methods
    @Override
    public String getSocialDataEntityTableName() {
        // Matches the tableName of the class annotation, so social data for a location is keyed by
        // this table name together with getSocialDataEntityOid.
        return "locations";
    }

    @Override
    public String getSocialDataEntityOid() {
        // The social entity id is the synced record's own oid, paired with the table name above.
        return getOid();
    }

    public void setLinkedinUrl(String linkedInUrl) {
        put("linkedin_url", linkedInUrl);
    }

    public String name() {
        return getName();
    }

    @Override
    public String toString() {
        // Yields text with a leading space, for example " oid=a1 name=Hall"; an unset value prints
        // as null.
        return " oid=" + getOid() +
                " name=" + getName();
    }

    /**
     * Puts the oid and map oid into quoted SQL literals after escapeQuotes, so an oid of a'b
     * becomes 'a''b'; a null id goes through String.format as the text null, so the filter then
     * compares with the literal 'null'.
     */
    public String getChildRelatedRecordsQuery() {
        return String.format("select oid, entity_table_name, entity_record_oid, entity_name, location_oid, " +
                "map_oid, start_datetime, end_datetime from v_map_locations where location_oid = '%s' and map_oid = '%s'",
                escapeQuotes(getOid()), escapeQuotes(getMapOid()));
    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeQuotes(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public List<ContentValues> getChildRelatedRecords() {
        // Runs the text from getChildRelatedRecordsQuery through the shared StorageManager
        // instance's query helper and returns the rows that query selects as a list of
        // ContentValues.
        return StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(getChildRelatedRecordsQuery());
    }
}
