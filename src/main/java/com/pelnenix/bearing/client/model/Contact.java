package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.util.CCLogger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contactable-person-backed model object synced with the server
 * <p/>
 * Note:
 * - Contact object can be in multiple states. {@link Contact#propertyNamesAndTypes()}
 * 1. contacts with "status" value of pending/requested/ignored
 * 2. scanned contacts parsed from QR code; objects with "source" value of "scan"
 * 3. contacts with "status" value of accepted
 * <p/>
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends ContactablePerson implements Parcelable, IUpSyncable {
    private static final String TAG = Contact.class.getSimpleName();

    public enum SharedOrReceived {
        shared, received
    }

    public enum Status {
        pending, accepted, ignored, requested
    }

    // Parcelable
    public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public String getSocialDataEntityTableName() {
        return "contacts";
    }

    @Override
    public String getSocialDataEntityOid() {
        return getOid();
    }

    public Contact() {
    }

    public Contact(ContentValues contentValues) {
        initialize(contentValues);
    }

    public Contact(Parcel in) {
        super(in);
    }

    public static Contact fromMecard(String mecard) {
        // split MECARD header from the rest of the code
        HashMap<String, String> mecardMap = getContactInfoFromQRCode(mecard);

        // Create contact based off data parsed from QR code.
        return getContactFromQRCodeInfo(mecardMap);
    }

    /**
     * True only when source is exactly "scan", as set by getContactFromQRCodeInfo.
     */
    public boolean isScannedContact() {
        return getSource() != null ? getSource().equals("scan") : false;
    }

    @Override
    public String fullNameWithSuffix() {
        String displayName = getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
            displayName = super.fullNameWithSuffix();
        }
        return displayName;
    }

    /**
     * Fields from a MECARD map are copied onto a new contact. Repeated keys arrive as "TEL2" or
     * "EMAIL2" and so on, and only the first two of each are used.
     */
    protected static Contact getContactFromQRCodeInfo(HashMap<String, String> mecardMap) {
        Contact contact = new Contact();
        // EX: Doe,John,Joe,Junior (last first middle suffix)
        String name = mecardMap.get("N");
        boolean firstLastSuccess = false;
        if (name != null) {
            String[] nameArray = name.split(",");
            firstLastSuccess = parseNameAsLastFirst(nameArray, contact);
        }

        // NICKNAME: displayname
        String displayName = mecardMap.get("NICKNAME");
        // Display name precedence is NICKNAME first, then the raw N value when it could not be
        // split into last and first names, then an empty string.
        if (!TextUtils.isEmpty(displayName)) {
            contact.setDisplayName(displayName);
        } else if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(displayName) && !firstLastSuccess) {
            contact.setDisplayName(name);
        } else if (!firstLastSuccess) {
            contact.setDisplayName("");
        }

        // non-empty address elements are joined with comma separators
        String address = mecardMap.get("ADR");
        // Empty address parts are dropped. "1 Main St,,Springfield" becomes "1 Main St,
        // Springfield".
        if (address != null) {
            String[] addressArray = address.split(",");
            StringBuilder builder = new StringBuilder();
            boolean hasParsedValue = false;
            for (String anAddressArray : addressArray) {
                if (anAddressArray.length() > 0) {
                    // if a valid string value has been parsed, then append a separator
                    if (hasParsedValue) {
                        builder.append(", ");
                    }

                    // now add in the string
                    builder.append(anAddressArray);
                    hasParsedValue = true;
                }
            }
            String parsedAddress = builder.toString();
            contact.setAddress(parsedAddress);
        }

        // Bio/Biography
        contact.setBio(mecardMap.get("NOTE"));

        //TEL: Phone1 (mobile)
        contact.setPhoneMobile(mecardMap.get("TEL"));
        contact.setPhoneOther(mecardMap.get("TEL2"));

        //URL: Website
        contact.setWebsite(mecardMap.get("URL"));

        //EMAIL: Email1
        contact.setDisplayEmail(mecardMap.get("EMAIL"));

        // EMAIL2: alternative email
        contact.setAccountEmail(mecardMap.get("EMAIL2"));

        //TWITTER: twitter link/username
        contact.setTwitterUrl(mecardMap.get("TWITTER"));

        // A scanned contact is marked accepted and received, so it skips the pending request
        // states.
        contact.setSource("scan");
        contact.setStatus(Status.accepted);
        contact.setSharedOrReceived(SharedOrReceived.received);

        return contact;
    }

    /**
     * Expects the input to start with the 7-character "MECARD:" prefix; it is cut off without
     * being checked, and a shorter string throws.
     */
    protected static HashMap<String, String> getContactInfoFromQRCode(String mecard) {
        String barcodeContents = mecard;
        String mecardHeader = "MECARD:";

        String[] mecardArray = barcodeContents.substring(mecardHeader.length()).split(";");
        HashMap<String, String> mecardMap = new HashMap<>();

        for (String s : mecardArray) {
            String[] elementArray = s.split(":");
            StringBuilder builder = new StringBuilder();
            String key = elementArray[0];

            if (elementArray.length == 2) {
                builder.append(elementArray[1]);
            } else if (elementArray.length > 2) {
                builder.append(elementArray[1]);
                for (int i = 2; i < elementArray.length; i++) {
                    builder.append(":" + elementArray[i]);
                }
            }

            // Check for only valid key, value pairs.
            String value = builder.toString();
            if (key != null && value != null) {

                // Ensures no key values are overwritten
                String keyAppend = "";
                // detect duplicates and sequentially append values (2, 3, ...) if any such occur
                int keyAppendValue = 1;
                // A repeated key gets a suffix starting at 2, so three TEL entries are stored as
                // TEL, TEL2 and TEL3.
                while (mecardMap.containsKey(key + keyAppend)) {
                    keyAppendValue++;
                    keyAppend = String.valueOf(keyAppendValue); // append integers
                }

                mecardMap.put(key + keyAppend, value);
            }
        }
        return mecardMap;
    }

    public String getDisplayName() {
        return getAsString("display_name");
    }

    public void setDisplayName(String displayName) {
        put("display_name", displayName);
    }

    // OVERRIDE

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();

        toReturn.put("is_saved", Integer.class);
        toReturn.put("display_name", String.class);
        toReturn.put("source", String.class);
        toReturn.put("status", String.class);
        toReturn.put("shared_or_received", String.class);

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

    // UTIL

    /**
     * The order of name in a QR code is: Family, Given, Middle, Prefix, Suffix.
     *
     * @param nameArray string array of name elements parsed from a QR code
     * @param contact   contact object being filled in; has side effects
     * @return whether the contact's first and last name were properly parsed
     */
    private static boolean parseNameAsLastFirst(String[] nameArray, Contact contact) {
        boolean parsed = false;

        // if the name array is only the last name, then skip further parsing.
        if (nameArray.length != 1) {
            String lastName = nameArray[0];
            if (!TextUtils.isEmpty(lastName)) {
                contact.setLastName(lastName);
            }

            if (nameArray.length > 1) {
                String firstName = nameArray[1];
                if (!TextUtils.isEmpty(firstName)) {
                    contact.setFirstName(firstName);
                }
            }

            parsed = true;
        }

        return parsed;
    }

    public String getSource() {
        return getAsString("source");
    }

    public void setSource(String source) {
        this.put("source", source);
    }

    public void setIsSaved(Integer isSaved) {
        this.put("is_saved", isSaved);
    }

    public String getStatus() {
        return getAsString("status");
    }

    public Status getStatusEnum() {
        // A missing status counts as accepted. A stored value that is not a Status name throws
        // from valueOf.
        return getStatus() != null ? Status.valueOf(getStatus()) : Status.accepted;
    }

    public void setStatus(Status status) {
        this.put("status", status == null ? null : status.name());
    }

    public String getSharedOrReceived() {
        return getAsString("shared_or_received");
    }

    public void setSharedOrReceived(SharedOrReceived status) {
        this.put("shared_or_received", status.name());
    }

    public void setStatus(String status) {
        this.put("status", status);
    }

    public void setSharedOrReceived(String status) {
        this.put("shared_or_received", status);
    }

    public void setIsLinkedInConnection(boolean isLinkedInConnection) {
        this.put("is_linkedin_connection", Boolean.valueOf(isLinkedInConnection));
    }

    @Override
    public String toString() {
        return getFormattedValues(
                "oid", "display_name", "display_email");
    }

    @Override
    public int hashCode() {
        // Hash and equality use only oid, display name and display email, so two contacts that
        // match on these are equal even if other fields differ.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if (object != null) {
            if (object == this) {
                result = true;
            } else if (object instanceof Contact) {
                Contact contact = (Contact) object;
                result = toString().equals(contact.toString());
            }
        }
        return result;
    }

    /// DOMAIN SPECIFIC
    public void saveWithStatus(Status accepted) {
        setStatus(accepted);
        this.save();
    }

    /**
     * If a contact already exists, and we're trying to insert the contact, we should be updating it
     * instead - we should not be inserting it again.  This method checks for that - if the contact
     * already exists, it'll update the row.  Otherwise, it'll insert it.
     */
    public static void insertOrUpdateContact(Contact contact) {
        if (contact != null) {
            Contact existingContact = SyncObject.findFirstByOid(Contact.class, contact.getOid());
            if (existingContact != null) {
                contact.update();
            } else {
                contact.save();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Serialize

    @Override
    public JSONObject toJSON() {
        JSONObject object = null;
        try {
            // Status is added on top of the superclass JSON; fromJSON reads it back in the same
            // way.
            object = super.toJSON();
            object.put("status", this.getStatus());
        } catch (JSONException e) {
            CCLogger.error(TAG, "toJSON", "Invalid JSON stored in database for contact. Exception occurred : ", e);
        }
        return object;
    }

    public static Contact fromJSON(JSONObject contactJSON) {
        Contact toReturn = null;
        // Null and JSON null both return null, and a parse error also returns null after logging.
        if (contactJSON != null && !JSONObject.NULL.equals(contactJSON)) {
            try {
                ContentValues values = jsonToContentValues(contactJSON);
                if (contactJSON.has("status")) {
                    values.put("status", contactJSON.getString("status"));
                }
                toReturn = new Contact(values);
            } catch (JSONException e) {
                CCLogger.error(TAG, "fromJSON", "failed to parse object from JSON.", e);
            }
        }

        return toReturn;
    }

    @Override
    public JSONObject getSyncable() {
        return null;
    }

    @Override
    public void onSyncSuccess(Object response) {
        Contact contact;

        if (response instanceof JSONObject) {
            contact = Contact.fromJSON(((JSONObject) response).optJSONObject("contact"));
        } else {
            contact = null;
        }

        if (contact != null) {
            try {
                Contact.insertOrUpdateContact(contact);
            } catch (Exception e) {
                CCLogger.error(TAG, "onSyncSuccess",
                        String.format("failed to insert or update contact. response = %s. Error message = %s", response, e.getLocalizedMessage()),
                        e);
            }
        }
    }

    @Override
    protected boolean isIgnorableColumn(String colName) {
        // The LinkedIn flag is kept on the object but is not treated as a stored column.
        return super.isIgnorableColumn(colName) || "is_linkedin_connection".equals(colName);
    }
}
