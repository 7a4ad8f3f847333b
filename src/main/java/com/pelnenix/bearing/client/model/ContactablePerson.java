/*
 * Holds a contact's attributes in the keyed store inherited from SyncObject: each getter reads a
 * column with getAsString or getAsBoolean, each setter writes it with put, and
 * propertyNamesAndTypes lists the same keys with their types. Person JSON from outside is
 * flattened into ContentValues by jsonToContentValues, which hands the nested public attributes to
 * savePublicAttributesContentValues. toJSON rebuilds a nested JSON object from the stored columns
 * and adds public attributes only for a public profile. Custom fields are stored as one JSON
 * string, which buildCustomFieldsModelList parses into models and getCustomFieldsModelListByType
 * filters by section name.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.text.TextUtils;

import com.pelnenix.bearing.client.util.FullName;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ListLoadable;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ContactablePerson stores public and private information about a contact.
 */
public abstract class ContactablePerson
        extends SyncObject
        implements IContact, IContactInfo, IPhoneable, ISocialData {

    /**
     * Log tag used for the JSON parse errors below.
     */
    private static final String TAG = ContactablePerson.class.getSimpleName();

    public ContactablePerson() {
        super();
    }

    /**
     * All state is restored by SyncObject, because this class keeps no fields of its own outside
     * the keyed store.
     */
    public ContactablePerson(Parcel parcel) {
        super(parcel);
    }


    // This is the 'boolean' short-hand for determining public/private profile
    // status.
    public boolean isPublic() {
        // An unset "is_public" reads as false.
        return Boolean.TRUE.equals(getIsPublic());
    }


    // Because the field can be null, this cannot be primitive
    public Boolean getIsPublic() {
        // Returns null when the column is unset, which is why isPublic and getProfileVisibility
        // compare against Boolean.TRUE instead of unboxing.
        return getAsBoolean("is_public");
    }

    public void setIsPublic(Boolean isPublic) {
        put("is_public", isPublic);
    }

    public String getFirstName() {
        return getAsString("first_name");
    }

    public void setFirstName(String firstName) {
        put("first_name", firstName);
    }

    public String getLastName() {
        return getAsString("last_name");
    }

    public void setLastName(String lastName) {
        put("last_name", lastName);
    }

    public String getSuffix() {
        return getAsString("suffix");
    }

    public void setSuffix(String suffix) {
        put("suffix", suffix);
    }

    public String getJobTitle() {
        return getAsString("job_title");
    }

    public void setJobTitle(String title) {
        put("job_title", title);
    }

    /**
     * This column also backs getEmail, and jsonToContentValues fills it from the JSON key "email",
     * not "display_email".
     */
    public String getDisplayEmail(){
        return getAsString("display_email");
    }

    public void setDisplayEmail(String emailOne) {
        put("display_email", emailOne);
    }

    public String getAccountEmail(){
        return getAsString("account_email");
    }

    public void setAccountEmail(String accountEmail) {
        put("account_email", accountEmail);
    }

    public String getBio(){
        return getAsString("bio");
    }

    public void setBio(String bio) {
        put("bio", bio);
    }

    public String getCompassUrl(){
        return getAsString("compass_url");
    }

    public void setCompassUrl(String compassUrl) {
        put("compass_url", compassUrl);
    }

    public String getOrganizationName() {
        return getAsString("organization_name");
    }

    public void setOrganizationName(String organizationName) {
        put("organization_name", organizationName);
    }

    @Override
    public String getPhoneWork(){
        return getAsString("phone_work");
    }

    public void setPhoneWork(String phoneWork) {
        put("phone_work", phoneWork);
    }

    @Override
    public String getPhoneMobile(){
        return getAsString("phone_mobile");
    }

    public void setPhoneMobile(String phoneMobile) {
        put("phone_mobile", phoneMobile);
    }

    @Override
    public String getPhoneOther(){
        return getAsString("phone_other");
    }

    public void setPhoneOther(String phoneOther) {
        put("phone_other", phoneOther);
    }

    @Override
    public String getPhoneOtherType(){
        return getAsString("phone_other_type");
    }

    public void setPhoneOtherType(String phoneOtherType) {
        put("phone_other_type", phoneOtherType);
    }

    public String getAvatarUrl() {
        return getAsString("avatar_url");
    }

    public void setAvatarUrl(String avatarUrl) {
        put("avatar_url", avatarUrl);
    }

    @Override
    public String getAddress(){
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
    public String getCity(){
        return getAsString("city");
    }

    public void setCity(String city) {
        put("city", city);
    }

    @Override
    public String getState(){
        return getAsString("state");
    }

    public void setState(String state) {
        put("state", state);
    }

    @Override
    public String getCountry(){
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

    /**
     * The display email is the only email a person exposes, because getEmail2 returns null;
     * buildContactInfoData therefore shows at most one email row under its heading.
     */
    @Override
    public String getEmail() {
        return getDisplayEmail();
    }

    @Override
    public String getEmail2() {
        return null;
    }

    @Override
    public String getWebsite(){
        return getAsString("website");
    }

    public void setWebsite(String website) {
        put("website", website);
    }

    @Override
    public String getWebsite2(){
        return getAsString("website_2");
    }

    public void setWebsite2(String website) {
        put("website_2", website);
    }

    @Override
    public String getTwitterUrl(){
       return getAsString("twitter_url");
    }

    public void setTwitterUrl(String twitterName) {
       put("twitter_url", twitterName);
    }

    @Override
    public String getFacebookUrl(){
       return getAsString("facebook_url");
    }

    public void setFacebookUrl(String facebookUrl) {
        put("facebook_url", facebookUrl);
    }

    @Override
    public String getLinkedinUrl(){
       return getAsString("linkedin_url");
    }

    public void setLinkedinUrl(String linkedinUrl) {
        put("linkedin_url", linkedinUrl);
    }

    /**
     * Holds raw JSON of the form {"sections":[{"name":...,"fields":[{"label":...,"value":...}]}]},
     * which buildCustomFieldsModelList parses on every call.
     */
    public String getCustomFields() {
        return getAsString("custom_fields");
    }

    public void setCustomFields(String customFields) {
        put("custom_fields", customFields);
    }

    public String getCustomFieldsSearchData() {
        return getAsString("custom_fields_search_data");
    }

    public void setCustomFieldsSearchData(String customFieldsSearchData) {
        put("custom_fields_search_data", customFieldsSearchData);
    }

    public boolean isLinkedInConnection() {
        // An unset "is_linkedin_connection" reads as false.
        return Boolean.TRUE.equals(getAsBoolean("is_linkedin_connection"));
    }

    /**
     * Returns an empty list for an empty or null string; on a JSON error it logs and returns the
     * models added before the error, so if section one parses and section two lacks "fields",
     * section one's models are still returned.
     */
    public List<DetailCustomFieldModel> buildCustomFieldsModelList() {
        List<DetailCustomFieldModel> customFieldsData = new ArrayList<DetailCustomFieldModel>();

        try {

            String customFieldsString = getCustomFields();
            if(!TextUtils.isEmpty(customFieldsString)) {

                // Parses the stored string into an object; a missing "sections" array or a string
                // that is not a JSON object throws JSONException, which ends the whole parse.
                JSONArray sections = (JSONObjectInstrumentation.init(getCustomFields())).getJSONArray("sections");

                for(int i = 0; i < sections.length(); i++) {

                    JSONObject section = sections.getJSONObject(i);
                    JSONArray sectionFields = section.getJSONArray("fields");

                    for(int y = 0; y < sectionFields.length(); y++) {

                        JSONObject field = sectionFields.getJSONObject(y);

                        // getString throws when "label" or "value" is missing, stopping all
                        // remaining fields and sections, while present but empty strings are only
                        // skipped by the check below.
                        String title = field.getString("label");
                        String text = field.getString("value");
                        if(!(TextUtils.isEmpty(title) || TextUtils.isEmpty(text))) {

                            // The section name becomes the model's type, which
                            // buildContactInfoData matches against "address", "contact" and "web"
                            // to place each field.
                            String type = section.getString("name");
                            customFieldsData.add(new DetailCustomFieldModel.Builder().
                                    title(title).text(text).stringType(type).build());
                        }
                    }
                }
            }
        } catch (JSONException je) {
            CCLogger.error(TAG, "buildCustomFieldsModelList", "error parsing JSON " + je.getMessage());
        }

        return customFieldsData;
    }


    /**
     * Keeps the input order and returns a new list; for models typed address, web, address and the
     * type "address", the first and third are returned, and an empty input gives an empty list.
     */
    public List<DetailCustomFieldModel> getCustomFieldsModelListByType (List<DetailCustomFieldModel> data, String type) {
        List<DetailCustomFieldModel> detailData = new ArrayList<DetailCustomFieldModel>();
        if(data.size() > 0) {
            for(int i = 0; i < data.size(); i++) {
                if(data.get(i).getStringType().equals(type))
                    detailData.add(data.get(i));
            }
        }
        return detailData;
    }

    /**
     *
     * @return the person's icon or null
     */
    public ILoadable getIcon() {
        // Stays null when there is no avatar URL, so callers must handle a null icon.
        ListLoadable loadable = null;
        String url = getAvatarUrl();
        if (!TextUtils.isEmpty(url)) {
            loadable = new ListLoadable(url);
            // The loadable's asset path is its local cache file, checked here to decide whether
            // the cached image is stale.
            File file = new File(loadable.getAssetPath());
            if (file.exists()) {
                Date updatedAt = getUpdatedAt();
                // A record updated after the cached file was written invalidates it, e.g.
                // updatedAt 2000 ms against lastModified 1500 ms; with no update time the cache is
                // kept.
                if (updatedAt != null
                    && updatedAt.getTime() > file.lastModified()) {
                    loadable.invalidate();
                }
            }
        }
        return loadable;
    }

    /**
     * @return an enum, indicating who could view the public or private
     * profile.
     */
    @Override
    public ProfileVisibility getProfileVisibility(){
        // This goes through isPublic, so an unset "is_public" gives PRIVATE here as well.
        return this.isPublic() ? ProfileVisibility.PUBLIC : ProfileVisibility.PRIVATE;
    }

    /**
     * @return map of names to field types of the public or private properties of a data object.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // Starts from the parent's map, so inherited columns come first; LinkedHashMap keeps this
        // insertion order for callers that walk the keys.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("is_public", Boolean.class);

        // Misc
        toReturn.put("updated_at", Date.class);
        // updated_at and updated_by are declared here, although their getters are inherited, so
        // they count among this class's columns.
        toReturn.put("updated_by", String.class);

        toReturn.put("first_name", String.class);
        toReturn.put("last_name", String.class);
        toReturn.put("suffix", String.class);
        toReturn.put("account_email", String.class);
        toReturn.put("display_email", String.class);
        toReturn.put("bio", String.class);
        toReturn.put("compass_url", String.class);
        toReturn.put("organization_name", String.class);
        toReturn.put("job_title", String.class);
        toReturn.put("avatar_url", String.class);
        toReturn.put("phone_work", String.class);
        toReturn.put("phone_mobile", String.class);
        toReturn.put("phone_other", String.class);
        toReturn.put("phone_other_type", String.class);
        toReturn.put("address", String.class);
        toReturn.put("address_2", String.class);
        toReturn.put("city", String.class);
        toReturn.put("state", String.class);
        toReturn.put("country", String.class);
        toReturn.put("zipcode", String.class);
        toReturn.put("website", String.class);
        toReturn.put("website_2", String.class);
        toReturn.put("twitter_url", String.class);
        toReturn.put("facebook_url", String.class);
        toReturn.put("linkedin_url", String.class);
        toReturn.put("custom_fields", String.class);
        toReturn.put("custom_fields_search_data", String.class);

        toReturn.put("is_linkedin_connection", Boolean.class);

        return toReturn;
    }

    /**
     * @return set of the property names on an object.
     */
    @Override
    public Set<String> propertyNames() {
        // Builds a fresh map on each call, so the returned key set is not shared between calls.
        return propertyNamesAndTypes().keySet();
    }

    /**
     * @return the property type of an object given a property name.
     **/
    @Override
    public Class<?> propertyType(String columnName) {
        // Returns null for a name that is not a known column.
        return propertyNamesAndTypes().get(columnName);
    }

    /**
     * @return a string representation of the full name and suffix.
     */
    public String fullNameWithSuffix() {
        // If the full name text is "Ann Lee" and the suffix "Jr.", the result is "Ann Lee, Jr.";
        // with no name it is just "Jr.", and with neither it is the empty string.
        StringBuilder nameWithSuffix = new StringBuilder();
        String fullName = (new FullName(getFirstName(), getLastName())).toString();
        if(!TextUtils.isEmpty(fullName)) {
            nameWithSuffix.append(fullName);
        }
        String suffix = getSuffix();
        if(!TextUtils.isEmpty(suffix)) {
            // The comma goes in only when a name precedes the suffix, so a lone suffix gets no
            // leading separator.
            if(nameWithSuffix.length() > 0) {
                nameWithSuffix.append(", ");
            }
            nameWithSuffix.append(suffix);
        }
        return nameWithSuffix.toString();
    }

    @Override
    public String toString() {
        // The leading space is part of the output, so the text starts with " oid=".
        return " oid=" + getOid()
                + " fullName=" + fullNameWithSuffix();
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        try {
            // The local id is written under "pk", the key that jsonToContentValues reads back into
            // the "pk" column.
            json.put("pk", this.getId());
            json.put("oid", this.getOid());
            json.put("is_public", this.getIsPublic());
            json.put("updated_at", this.getUpdatedAt());
            json.put("updated_by", this.getUpdatedBy());
            // Written as a primitive, so an unset flag appears as false rather than being left
            // out.
            json.put("is_linkedin_connection", this.isLinkedInConnection());

            // Private profiles get no "public_attributes" at all, so names, phones and address are
            // left out of their JSON.
            if (this.isPublic()) {
                JSONObject pub = new JSONObject();
                pub.put("first_name", this.getFirstName());
                pub.put("last_name", this.getLastName());
                pub.put("suffix", this.getSuffix());
                pub.put("account_email", this.getAccountEmail());
                // Only display_email is written; the JSON key "email" that
                // setContentValuesForEmail reads is not produced here.
                pub.put("display_email", this.getDisplayEmail());
                pub.put("bio", this.getBio());
                pub.put("compass_url", this.getCompassUrl());
                pub.put("organization_name", this.getOrganizationName());
                pub.put("job_title", this.getJobTitle());
                pub.put("phone_work", this.getPhoneWork());
                pub.put("phone_mobile", this.getPhoneMobile());
                pub.put("phone_other", this.getPhoneOther());
                pub.put("phone_other_type", this.getPhoneOtherType());
                pub.put("avatar_url", this.getAvatarUrl());
                pub.put("website", this.getWebsite());
                // Address columns are nested in their own "address" object, the same shape
                // savePublicAttributesContentValues expects when reading.
                JSONObject addrJson = new JSONObject();
                addrJson.put("address", this.getAddress());
                addrJson.put("address_2", this.getAddress2());
                addrJson.put("city", this.getCity());
                addrJson.put("state", this.getState());
                addrJson.put("country", this.getCountry());
                addrJson.put("zipcode", this.getZipcode());
                pub.put("address", addrJson);

                json.put("public_attributes", pub);
            }
        } catch (JSONException e) {
            // On an exception the partly filled object is still returned.
            CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", e);
        }
        return json;
    }

    private static void setContentValueStringFromJson(
            ContentValues values,
            JSONObject json,
            String attrName) {
        // A missing key or an explicit JSON null both give null here and the column is set to
        // NULL; other values are turned to text by optString, so 5 is stored as "5".
        String value = json.isNull(attrName) ?
                null : json.optString(attrName);
        if (value == null) {
            values.putNull(attrName);
        } else {
            values.put(attrName, value);
        }
    }

    // The JSON "email" attribute is stored as the display email.
    private static void setContentValuesForEmail(ContentValues values, JSONObject json) {
        // Same null handling as setContentValueStringFromJson, but the JSON key "email" is stored
        // under the column "display_email".
        String value = json.isNull("email") ?
                null : json.optString("email");
        if (value == null) {
            values.putNull("display_email");
        } else {
            values.put("display_email", value);
        }
    }

    /**
     * Converts the person JSON into ContentValues.
     * @param socialJSON the person JSON
     * @return the values parsed from the JSON, empty if the JSON is null
     */
    protected static ContentValues jsonToContentValues(JSONObject socialJSON) {

        ContentValues values;
        // A null input, or the JSON null sentinel, yields empty values with no columns set.
        if(socialJSON == null || JSONObject.NULL.equals(socialJSON)) {
            values = new ContentValues();
            return values;
        }

        values = new ContentValues();
        try {

            // pk is copied only when present, while oid and updated_at are always written;
            // optString gives "" for a missing key, so a JSON object without "oid" stores an empty
            // oid.
            if (socialJSON.has("pk")) {
                values.put("pk", socialJSON.optString("pk"));
            }
            values.put("oid", socialJSON.optString("oid"));
            values.put("updated_at", socialJSON.optString("updated_at"));

            if (socialJSON.has("is_public")) {
                // getBoolean accepts true, false or those words as strings and throws otherwise,
                // ending the parse with the values gathered so far.
                values.put("is_public", socialJSON.getBoolean("is_public"));
            }

            if(socialJSON.has("is_linkedin_connection")) {
                values.put("is_linkedin_connection", socialJSON.getBoolean("is_linkedin_connection"));
            }

            // optJSONObject returns null both when the key is missing and when its value is not an
            // object, so either case skips the public attributes.
            if (socialJSON.optJSONObject("public_attributes") != null) {
                JSONObject publicJSON = socialJSON.optJSONObject("public_attributes");
                savePublicAttributesContentValues(values, publicJSON);
            }

        } catch (JSONException e) {
            CCLogger.error(TAG, "jsonToContentValues", "failed to parse object from JSON." +e.getMessage());
        }

        return values;
    }


    /**
     * Every listed column is written, as NULL when its key is absent, so applying these values
     * clears stored attributes that the JSON leaves out.
     */
    protected static void savePublicAttributesContentValues(ContentValues values, JSONObject json) {

        setContentValueStringFromJson(values, json, "first_name");
        setContentValueStringFromJson(values, json, "last_name");
        setContentValueStringFromJson(values, json, "suffix");
        setContentValuesForEmail(values, json);
        setContentValueStringFromJson(values, json, "compass_url");
        setContentValueStringFromJson(values, json, "bio");
        setContentValueStringFromJson(values, json, "job_title");
        setContentValueStringFromJson(values, json, "organization_name");
        setContentValueStringFromJson(values, json, "website");
        setContentValueStringFromJson(values, json, "website_2");
        setContentValueStringFromJson(values, json, "avatar_url");
        setContentValueStringFromJson(values, json, "phone_work");
        setContentValueStringFromJson(values, json, "phone_mobile");
        setContentValueStringFromJson(values, json, "phone_other");
        setContentValueStringFromJson(values, json, "phone_other_type");
        setContentValueStringFromJson(values, json, "twitter_url");
        setContentValueStringFromJson(values, json, "linkedin_url");
        setContentValueStringFromJson(values, json, "facebook_url");
        setContentValueStringFromJson(values, json, "custom_fields");
        setContentValueStringFromJson(values, json, "custom_fields_search_data");

        // The address fields come from a nested "address" object. If "address" is missing, the
        // address columns are left out entirely rather than set to NULL. The same holds when
        // "address" is null or not an object.
        if (json.optJSONObject("address") != null) {
            JSONObject addressJSON = json.optJSONObject("address");
            setContentValueStringFromJson(values, addressJSON, "address");
            setContentValueStringFromJson(values, addressJSON, "address_2");
            setContentValueStringFromJson(values, addressJSON, "city");
            setContentValueStringFromJson(values, addressJSON, "state");
            setContentValueStringFromJson(values, addressJSON, "country");
            setContentValueStringFromJson(values, addressJSON, "zipcode");
        }
    }
}
