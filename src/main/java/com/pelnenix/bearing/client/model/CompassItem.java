/*
 * CompassItem keeps one share record (note, check-in, photo or entity share) as named columns held
 * by SyncObject, and the columns are declared in propertyNamesAndTypes. For upload, getSyncable
 * picks one of four JSON builders by the stored share_type string. For download, getMappingFrom
 * supplies pairs of server JSON key and local column, and appendExtraDeserializedValues then sets
 * the columns those pairs cannot fill. Equality and hashing both come from toString, which formats
 * oid, table name, record oid and share type. NoteFactory looks up the note for an entity, or
 * builds an unsaved one when none is found.
 */
package com.pelnenix.bearing.client.model;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model object for a Compass object.
 * - Types of Compass items: checkin, note, photo (attachment), entity-share
 * - Compass items carry a list of social networks
 * - When sync-ed up, the social networks are sent along with the share.
 */
@DatabaseTable(tableName = "compass_items")
public class CompassItem extends SyncObject implements Parcelable, AggregateMappable, IUpSyncable {
    private static final String TAG = CompassItem.class.getSimpleName();

    /**
     * Rebuilds an item through the Parcel constructor, which hands the parcel to SyncObject to
     * restore the stored values.
     */
    public static final Parcelable.Creator<CompassItem> CREATOR = new Parcelable.Creator<CompassItem>() {
        public CompassItem createFromParcel(Parcel in) {
            return new CompassItem(in);
        }

        public CompassItem[] newArray(int size) {
            return new CompassItem[size];
        }
    };

    /**
     * Maps a plural entity table name to the singular path segment used by getOegDetailUrl. Only
     * four tables have an entry, so "attendees" or any other table gives no segment.
     */
    private static Map<String, String> sharingNameMap = new HashMap<String, String>();

    static {
        sharingNameMap.put("activities", "activity");
        sharingNameMap.put("locations", "location");
        sharingNameMap.put("organizations", "organization");
        sharingNameMap.put("people", "person");
    }

    public CompassItem() {}

    // constructor

    public CompassItem(Parcel in) {
        super(in);
    }

    /**
     * Builds a fresh map on each call: the superclass columns come first, then these, in insertion
     * order because the map is a LinkedHashMap. The list of social networks is declared as a
     * Vector column.
     */
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("share_type", String.class);
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("message", String.class);
        toReturn.put("social_networks", Vector.class);

        toReturn.put("attachment_path", String.class);
        toReturn.put("attachment_type", String.class);
        toReturn.put("attachment_status", String.class);
        toReturn.put("status", String.class);
        return toReturn;
    }

    @Override
    public Set<String> propertyNames() {
        // Both this method and propertyType rebuild the full map on every call instead of caching
        // it.
        return propertyNamesAndTypes().keySet();
    }

    @Override
    public Class<?> propertyType(String columnName) {
        return propertyNamesAndTypes().get(columnName);
    }

    // property getter/setter

    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);
    }

    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    public String getMessage() {
        return getAsString("message");
    }

    public void setMessage(String value) {
        put("message", value);
    }

    public String getShareType() {
        return getAsString("share_type");
    }

    /**
     * Stores the enum name, for example "NOTE", which is the exact text getSyncable compares
     * against.
     */
    public void setShareType(ShareType type) {
        put("share_type", type.name());
    }

    /**
     * Stores the text unchecked. Because getSyncable matches exact enum names, a value such as
     * "note" in lower case later makes getSyncable return null.
     */
    public void setShareType(String type) {
        put("share_type", type);
    }

    public String getStatus() {
        return getAsString("status");
    }

    public void setStatus(Status status) {
        put("status", status.name());
    }

    /**
     * Adds the singular sharing name, then the record oid, as path segments, and skips either one
     * when it is missing. For example, table "activities" with oid "a1" appends "activity" and
     * then "a1".
     */
    public String getOegDetailUrl() {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_ONLINE_EVENT_GUIDE);
        String entityOid = this.getEntityRecordOid();
        String sharingName = this.getSharingName();
        if (!TextUtils.isEmpty(sharingName)) {
            builder.appendPath(sharingName);
        }
        if (entityOid != null) {
            builder.appendPath(entityOid);
        }
        return builder.toString();
    }

    public String getSharingName() {
        // Returns null for a null table name and for any table without an entry in sharingNameMap.
        return sharingNameMap.get(this.getEntityTableName());
    }

    /**
     * Returns true only when singularFor recognises the text. That means the exact, case-sensitive
     * "checkins", "photos" or "notes". Null or any other text gives false.
     */
    public static boolean isCompassEntityType(String entityName) {
        boolean isEntity = false;
        try {
            if (CompassItem.ShareType.singularFor(entityName) != null) {
                isEntity = true;
            }
        } catch (IllegalArgumentException e) {
            // simply return false
        }
        return isEntity;
    }

    public List<String> getSocialNetworks() {
        return getAsList("social_networks");
    }

    public void setSocialNetworks(List<String> value) {
        put("social_networks", value);
    }

    public String getAttachmentType() {
        return getAsString("attachment_type");
    }

    public void setAttachmentType(AttachmentType type) {
        put("attachment_type", type.name());
    }

    public void setAttachmentType(String type) {
        put("attachment_type", type);
    }

    public String getAttachmentPath() {
        return getAsString("attachment_path");
    }

    public void setAttachmentPath(String value) {
        put("attachment_path", value);
    }

    public String getAttachmentStatus() {
        return getAsString("attachment_status");
    }

    public void setAttachmentStatus(AttachmentStatus status) {
        put("attachment_status", status.name());
    }

    public void setAttachmentStatus(String status) {
        put("attachment_status", status);
    }

    // domain specific

    public JSONObject getNoteJSON() {

        // Wraps the fields under a "note" key, and converts the table name to a model class name
        // for entity_type. The oid is sent only when present. org.json's put removes a key when
        // given null, so a null message or record oid leaves that field out. On JSONException the
        // object built so far is returned, which may be empty.
        JSONObject postData = new JSONObject();
        try {
            JSONObject noteContents = new JSONObject();
            if (getOid() != null) {
                noteContents.put("oid", this.getOid());
            }
            String entityType = EntityMetadata.modelClassNameForTableName(getEntityTableName());
            noteContents.put("entity_type", entityType);
            noteContents.put("entity_oid", getEntityRecordOid());
            noteContents.put("note", getMessage());
            postData.put("note", noteContents);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to convert to json");
        }

        return postData;
    }

    /**
     * Sends only a link and the social networks under "share", with no oid or message. Each
     * network is lower-cased with Locale.US, so "Twitter" becomes "twitter" whatever the device
     * locale is.
     */
    public JSONObject getPhotoJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject contents = new JSONObject();

            contents.put("link", getOegDetailUrl());

            JSONArray networks = null;
            List<String> socialNetworks = this.getSocialNetworks();
            if (socialNetworks != null) {
                networks = new JSONArray();
                for (String socialNetwork : socialNetworks) {
                    networks.put(socialNetwork.toLowerCase(Locale.US));
                }
            }

            // "socials" is left out when the list is null, while an empty list still sends an
            // empty array.
            if (networks != null) {
                contents.put("socials", networks);
            }

            postData.put("share", contents);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }
        return postData;
    }

    /**
     * The record oid is sent as activity_oid, and the table name is not included, so this form
     * only suits items whose entity is an activity.
     */
    public JSONObject getCheckinJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject contents = new JSONObject();
            if (getOid() != null) {
                contents.put("oid", this.getOid());
            }

            contents.put("activity_oid", getEntityRecordOid());

            postData.put("checkin", contents);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getNoteJSON: failed to conver to json");
        }

        return postData;
    }

    /**
     * Combines the entity fields used by notes with the message as "body", the detail link and the
     * lower-cased socials, all under a "share" key.
     */
    @SuppressLint("DefaultLocale")
    public JSONObject getEntityShareJSON() {
        JSONObject postData = new JSONObject();
        try {
            JSONObject contents = new JSONObject();
            if (getOid() != null) {
                contents.put("oid", getOid());
            }
            String modelClassName = EntityMetadata.modelClassNameForTableName(getEntityTableName());
            contents.put("entity_type", modelClassName);
            contents.put("entity_oid", getEntityRecordOid());

            contents.put("body", getMessage());
            contents.put("link", getOegDetailUrl());

            JSONArray networks = null;
            List<String> socialNetworks = this.getSocialNetworks();
            if (socialNetworks != null) {
                networks = new JSONArray();
                for (String socialNetwork : socialNetworks) {
                    networks.put(socialNetwork.toLowerCase(Locale.US));
                }
            }

            if (networks != null) {
                contents.put("socials", networks);
            }

            postData.put("share", contents);
        } catch (JSONException e) {
            CCLogger.error(TAG, "getEntityShareJSON: failed to conver to json");
        }

        return postData;
    }

    // override

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (o instanceof CompassItem) {
            CompassItem that = (CompassItem) o;
            // Items with equal oids must also match on hashCode, which comes from toString, so
            // table name, record oid and share type must agree too. Two null oids count as equal
            // oids.
            if (TextUtils.equals(this.getOid(), that.getOid())) {
                result = (this.hashCode() == that.hashCode());
            } else {
                result = false;
            }
        } else {
            // Any object that is not a CompassItem is judged by SyncObject's equals.
            result = super.equals(o);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // The hash follows the four columns that toString formats. Changing oid, table name,
        // record oid or share type after adding the item to a hashed collection therefore changes
        // its hash.
        return toString().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // util class for note object
    public static class NoteFactory {

        /**
         * Returns null when any argument is null. Otherwise each value goes inside single quotes
         * with its own quotes doubled, so NOTE, "people" and "p'1" give share_type = 'NOTE',
         * entity_table_name = 'people' and entity_record_oid = 'p''1'.
         */
        private static String getQueryParam(ShareType sharType, String entityType, String entityRecordOid) {
            String q = null;
            if (entityType != null && entityRecordOid != null && sharType != null) {
                // single quotes are doubled so values cannot break out of the SQL literals
                q = "share_type = '" + sharType.name() + "' and entity_table_name = '" + entityType.replace("'", "''") + "'  and entity_record_oid = '" + entityRecordOid.replace("'", "''") + "' ";
            }
            return q;
        }

        public static CompassItem findWithEntityTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
            // The lookup is always limited to share type NOTE, whatever the table.
            return SyncObject.findFirstByCriteria(CompassItem.class, getQueryParam(CompassItem.ShareType.NOTE, entityTableName, entityRecordOid));
        }

        /**
         * Converts the table name to its base table name before the lookup, so the search and any
         * new note use the same form. A newly built note is returned without being saved here.
         */
        public static CompassItem getNoteWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
            String baseTableName = null;
            if (entityTableName != null) {
                baseTableName = EntityMetadata.baseTableNameFor(entityTableName);
            }

            // find Note with the given table-name and entity-oid
            CompassItem note = findWithEntityTableNameAndEntityOid(baseTableName, entityRecordOid);

            // create new note object if null
            if (note == null) {
                note = new CompassItem();
                note.setShareType(CompassItem.ShareType.NOTE);
                note.setEntityTableName(baseTableName);
                note.setEntityRecordOid(entityRecordOid);
            }
            return note;
        }
    }

    // enums

    public enum TableNameProvider {
        ORGANIZATION("organization"),
        ACTIVITY("activity"),
        ATTENDEE("attendee"),
        PERSON("person"),
        LOCATION("location");

        String singularForm;
        String pluralForm;

        /**
         * Each constant passes its own singular word, and every one of the five has a matching
         * case, so both forms are always set.
         */
        TableNameProvider(String name) {
            switch (name) {
                case "organization":
                    singularForm = "organization";
                    pluralForm = "organizations";
                    break;

                case "activity":
                    singularForm = "activity";
                    pluralForm = "activities";
                    break;

                case "attendee":
                    singularForm = "attendee";
                    pluralForm = "attendees";
                    break;

                case "person":
                    singularForm = "person";
                    pluralForm = "people";
                    break;

                case "location":
                    singularForm = "location";
                    pluralForm = "locations";
                    break;
            }
        }

        public String getPluralForm() {
            return pluralForm;
        }

        /**
         * Matching ignores case and accepts either form, so "People" and "person" both give
         * PERSON. Null, empty or unknown text gives null.
         */
        public static TableNameProvider providerFor(String provider) {
            TableNameProvider provider1 = null;
            if (!TextUtils.isEmpty(provider)) {
                if (provider.equalsIgnoreCase("organization") || provider.equalsIgnoreCase("organizations")) {
                    provider1 = ORGANIZATION;
                } else if (provider.equalsIgnoreCase("activity") || provider.equalsIgnoreCase("activities")) {
                    provider1 = ACTIVITY;
                } else if (provider.equalsIgnoreCase("attendee") || provider.equalsIgnoreCase("attendees")) {
                    provider1 = ATTENDEE;
                } else if (provider.equalsIgnoreCase("person") || provider.equalsIgnoreCase("people")) {
                    provider1 = PERSON;
                } else if (provider.equalsIgnoreCase("location") || provider.equalsIgnoreCase("locations")) {
                    provider1 = LOCATION;
                }
            }
            return provider1;
        }
    }

    public enum ShareType {
        ENTITY, CHECKIN, NOTE, PHOTO;

        /**
         * Maps the plural words "checkins", "photos" and "notes" to a share type, matching case
         * exactly. ENTITY has no word here and is never returned.
         */
        public static ShareType singularFor(String plural) {

            ShareType type = null;
            if (plural != null) {
                if ("checkins".equals(plural)) {
                    type = ShareType.CHECKIN;
                } else if ("photos".equals(plural)) {
                    type = ShareType.PHOTO;
                } else if ("notes".equals(plural)) {
                    type = ShareType.NOTE;
                }
            }
            return type;
        }
    }

    public enum AttachmentStatus {
        WAITING_TO_UPLOAD,
        UPLOADING,
        UPLOADING_FAILED,
        CANCELLED,
        FINALIZED,
        UNDEFINED;
    }

    public enum AttachmentType {
        PHOTO,
        NONE,
        OTHER,
        UNDEFINED;
    }

    /**
     * Lower-case constant names are what setStatus stores in the status column.
     */
    public enum Status {
        added, deleted, updated;
    }

    // IUpSyncable / AggregateMappable

    @Override
    public JSONObject getSyncable() {
        // Compares the stored share_type with each enum name in turn. A null or unrecognised value
        // makes this return null.
        return ShareType.NOTE.name().equals(getShareType()) ? getNoteJSON() :
                ShareType.ENTITY.name().equals(getShareType()) ? getEntityShareJSON() :
                        ShareType.CHECKIN.name().equals(getShareType()) ? getCheckinJSON() :
                                ShareType.PHOTO.name().equals(getShareType()) ? getPhotoJSON() :
                                        null;
    }

    @Override
    public void onSyncSuccess(Object response) {
        // nothing to update from the server response
    }

    /**
     * Each pair holds a server JSON key and the local column it fills. For example, "note" in the
     * JSON fills the message column.
     */
    private static String[][] jsonToColumnMapNote = new String[][]{
            new String[]{"entity_type", "entity_table_name"},
            new String[]{"entity_oid", "entity_record_oid"},
            new String[]{"note", "message"},
    };

    /**
     * Only the activity oid comes from the JSON; appendExtraDeserializedValues sets the table name
     * to "activities".
     */
    private static String[][] jsonToColumnMapCheckin = new String[][]{
            new String[]{"activity_oid", "entity_record_oid"},
    };

    /**
     * Server "url" fills attachment_path and "caption" fills message.
     */
    private static String[][] jsonToColumnMapPhoto = new String[][]{
            new String[]{"entity_type", "entity_table_name"},
            new String[]{"entity_oid", "entity_record_oid"},
            new String[]{"url", "attachment_path"},
            new String[]{"caption", "message"},
    };

    @Override
    public String[][] getMappingFrom(String objectName) {
        String[][] toReturn;
        if (objectName == null) {
            toReturn = null;
        } else {
            // The name is upper-cased with Locale.US, so "photo" becomes PHOTO. ShareType.valueOf
            // throws IllegalArgumentException for text that matches no constant, such as "photos".
            ShareType shareType = ShareType.valueOf(objectName.toUpperCase(Locale.US));
            switch (shareType) {
                case CHECKIN:
                    toReturn = jsonToColumnMapCheckin;
                    break;

                case PHOTO:
                    toReturn = jsonToColumnMapPhoto;
                    break;

                case NOTE:
                    toReturn = jsonToColumnMapNote;
                    break;

                // Only ENTITY reaches this branch; it is logged, and no mapping is returned.
                default:
                    CCLogger.error(TAG, "getMappingFrom: unsupported for type=" + shareType);
                    toReturn = null;
                    break;
            }
        }
        return toReturn;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {

        if (objectName != null) {
            // Uses the same upper-casing as getMappingFrom, so the same names are accepted, and
            // unknown names throw here as well.
            ShareType shareType = ShareType.valueOf(objectName.toUpperCase(Locale.US));
            String entityType;

            switch (shareType) {
                case CHECKIN:
                    setShareType(ShareType.CHECKIN);
                    // Check-in JSON carries no table name, so the activities table is set here.
                    setEntityTableName("activities");
                    break;

                case PHOTO:
                    setShareType(ShareType.PHOTO);
                    setAttachmentType(AttachmentType.PHOTO);
                    break;

                case NOTE:
                    setShareType(ShareType.NOTE);
                    // optString gives an empty string when "entity_type" is absent, and that value
                    // is what reaches tableNameForClassName.
                    entityType = EntityMetadata.tableNameForClassName(inJson.optString("entity_type"));
                    setEntityTableName(entityType);
                    break;

                default:
                    CCLogger.error(TAG, "appendExtraDeserializedValues: unsupported for type=" + shareType);
                    break;
            }
        }
    }

    @Override
    public String toString() {
        // These four columns are all that hashCode, and so equals, take into account.
        return getFormattedValues(
                "oid", "entity_table_name", "entity_record_oid", "share_type");
    }

}
