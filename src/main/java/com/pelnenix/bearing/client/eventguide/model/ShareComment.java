/*
 * Holds one comment resource from a JSON response, keeping every value in a single ContentValues
 * map so that parceling copies the whole object in one step. The JSON constructor copies the
 * top-level type and id as strings, and it stores the attributes, relationships and links objects
 * as serialized JSON text under their own keys. Each attribute or link setter parses the stored
 * text, changes one key and writes the text back. Each getter parses the text again, so values
 * always come from the current stored string. The flag state and the flag link feed the
 * FlagIncludesYou interface and isFlaggable.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareComment implements Parcelable, FlagIncludesYou {

    /* ============================================================
     * Parcelable CREATOR
     * ==============================================================
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ShareComment createFromParcel(Parcel in) {
            return new ShareComment(in);
        }

        public ShareComment[] newArray(int size) {
            return new ShareComment[size];
        }
    };

    /**
     * The only state of the object; the keys used are type, id, attributes, relationships and
     * links, and the last three hold JSON text rather than objects.
     */
    private ContentValues contentValues;

    /**
     * A null json leaves the map empty, so getType and getID return null and every attribute
     * getter works on an empty object.
     */
    public ShareComment(JSONObject json) {
        initFromJson(json);
    }

    /**
     * Reads back the single Parcelable that writeToParcel writes; the ContentValues class loader
     * is passed so the map can be unparceled.
     */
    public ShareComment(Parcel in) {
        this.contentValues = in.readParcelable(ContentValues.class.getClassLoader());
    }

    private void initFromJson(JSONObject source) {
        // A fresh map is created even when source is null, so contentValues is never null after
        // construction from JSON.
        contentValues = new ContentValues();
        if (source != null) {
            // Only keys present in the source are written, so absent keys stay missing from the
            // map rather than being stored as empty values.
            if (source.has("type")) {
                setType(source.optString("type"));
            }
            if (source.has("id")) {
                setID(source.optString("id"));
            }
            if (source.has("attributes")) {
                JSONObject attributes = source.optJSONObject("attributes");
                if (attributes != null) {
                    // The full attributes object is stored before the single-key setters run, so
                    // keys not listed below are kept; without this step, each setter would start
                    // from an empty object and only the listed keys would survive.
                    setAttributes(attributes);
                    if (attributes.has("oid")) {
                        setOid(attributes.optString("oid"));
                    }
                    if (attributes.has("body")) {
                        setBody(attributes.optString("body"));
                    }
                    if (attributes.has("created_at")) {
                        setCreatedAt(attributes.optString("created_at"));
                    }
                    if (attributes.has("contact_name")) {
                        setContactName(attributes.optString("contact_name"));
                    }
                    if (attributes.has("contact_avatar")) {
                        setContactAvatar(attributes.optString("contact_avatar"));
                    }
                    if (attributes.has("contact_oid")) {
                        setContactOid(attributes.optString("contact_oid"));
                    }
                    if (attributes.has("contact_ident")) {
                        setContactIdent(attributes.optString("contact_ident"));
                    }
                    if (attributes.has("flag_includes_you")) {
                        setFlagIncludesYou(attributes.optBoolean("flag_includes_you"));
                    }
                }
            }
            if (source.has("relationships")) {
                JSONObject relationships = source.optJSONObject("relationships");
                if (relationships != null) {
                    setRelationships(relationships);
                }
            }
            if (source.has("links")) {
                JSONObject links = source.optJSONObject("links");
                if (links != null) {
                    setLinks(links);
                    // The whole links object is kept first, then flag is written back through
                    // setFlagUrl, the same read-modify-write used for attributes.
                    if (links.has("flag")) {
                        setFlagUrl(links.optString("flag"));
                    }
                }
            }
        }
    }

    public void setType(String type) {
        contentValues.put("type", type);
    }

    public String getType() {
        return contentValues.getAsString("type");
    }

    public void setID(String id) {
        contentValues.put("id", id);
    }

    public String getID() {
        return contentValues.getAsString("id");
    }

    public void setAttributes(JSONObject attributes) {
        if (attributes != null) {
            // The object is stored as its string form, so later edits to the passed object do not
            // reach the stored value; a null argument leaves any earlier value in place.
            contentValues.put("attributes", !(attributes instanceof JSONObject) ? attributes.toString() : JSONObjectInstrumentation.toString(attributes));
        }
    }

    /**
     * Never returns null: a missing value or text that fails to parse yields a new empty
     * JSONObject. Each call parses again, so changes to the result have no effect until the result
     * is passed back to setAttributes.
     */
    public JSONObject getAttributes() {
        JSONObject attributes = null;
        String data = contentValues.getAsString("attributes");
        if (data == null) {
            attributes = new JSONObject();
        } else {
            try {
                attributes = !(data instanceof String) ? new JSONObject(data) : JSONObjectInstrumentation.init(data);
            } catch (JSONException e) {
                attributes = new JSONObject();
            }
        }
        return attributes;
    }

    public void setOid(String oid) {
        // Each attribute setter parses the stored text, puts one key and stores the text again; a
        // JSONException is swallowed and leaves the stored attributes unchanged, and passing null
        // to JSONObject.put removes the key.
        try {
            JSONObject attributes = getAttributes();
            attributes.put("oid", oid);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getOid() {
        String oid = null;
        // optString returns an empty string when the key is absent, so this getter and the other
        // string attribute getters give an empty value rather than null.
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            oid = attributes.optString("oid");
        }
        return oid;
    }

    public void setBody(String body) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("body", body);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getBody() {
        String body = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            body = attributes.optString("body");
        }
        return body;
    }

    public void setCreatedAt(String createdAt) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("created_at", createdAt);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getCreatedAt() {
        String body = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            body = attributes.optString("created_at");
        }
        return body;
    }

    public void setContactName(String contactName) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("contact_name", contactName);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getContactName() {
        String contactName = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            contactName = attributes.optString("contact_name");
        }
        return contactName;
    }

    public void setContactAvatar(String contactAvatar) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("contact_avatar", contactAvatar);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getContactAvatar() {
        String contactAvatar = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            contactAvatar = attributes.optString("contact_avatar");
        }
        return contactAvatar;
    }

    public void setContactOid(String contactOid) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("contact_oid", contactOid);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getContactOid() {
        String contactOid = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            contactOid = attributes.optString("contact_oid");
        }
        return contactOid;
    }

    public void setContactIdent(String contactIdent) {
        try {
            JSONObject attributes = getAttributes();
            attributes.put("contact_ident", contactIdent);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getContactIdent() {
        String contactIdent = null;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            contactIdent = attributes.optString("contact_ident");
        }
        return contactIdent;
    }

    public void setFlagIncludesYou(boolean value) {
        try {
            JSONObject attributes = getAttributes();
            // Stored as a JSON boolean inside the attributes text, where getFlagIncludesYou reads
            // it back.
            attributes.put("flag_includes_you", value);
            setAttributes(attributes);
        } catch (JSONException e) {
            //Empty
        }
    }

    @Override
    public boolean getFlagIncludesYou() {
        // Stays false when the key is missing or the attributes text cannot be parsed, because
        // getAttributes then yields an empty object.
        boolean isFlagged = false;
        JSONObject attributes = getAttributes();
        if (attributes != null) {
            isFlagged = attributes.optBoolean("flag_includes_you", false);
        }
        return isFlagged;
    }

    public void setRelationships(JSONObject relationships) {
        if (relationships != null) {
            // Same storage rule as setAttributes: the object is kept in string form, and a null
            // argument is ignored.
            contentValues.put("relationships", !(relationships instanceof JSONObject) ? relationships.toString() : JSONObjectInstrumentation.toString(relationships));
        }
    }

    public void setLinks(JSONObject links) {
        if (links != null) {
            contentValues.put("links", !(links instanceof JSONObject) ? links.toString() : JSONObjectInstrumentation.toString(links));
        }
    }

    public JSONObject getLinks() {
        // Mirrors getAttributes: a missing or unparsable value gives a new empty object, never
        // null.
        JSONObject links = null;
        String data = contentValues.getAsString("links");
        if (data == null) {
            links = new JSONObject();
        } else {
            try {
                links = !(data instanceof String) ? new JSONObject(data) : JSONObjectInstrumentation.init(data);
            } catch (JSONException e) {
                links = new JSONObject();
            }
        }
        return links;
    }

    public void setFlagUrl(String url) {
        try {
            // Read-modify-write on the links text; a JSONException leaves the links unchanged.
            JSONObject links = getLinks();
            links.put("flag", url);
            setLinks(links);
        } catch (JSONException e) {
            //Empty
        }
    }

    public String getFlagUrl() {
        JSONObject links = getLinks();
        // Unlike the attribute getters, this passes null as the fallback, so a missing flag link
        // returns null, which isFlaggable treats as empty.
        return links.optString("flag", null);
    }

    public boolean isFlaggable() {
        // Needs both the activity_feed_flagging feature switch and a non-empty flag link;
        // TextUtils.isEmpty treats a null URL and an empty URL the same way.
        return ApplicationSettings.isFeatureEnabled("activity_feed_flagging")
                && !TextUtils.isEmpty(getFlagUrl());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the ContentValues, which holds all the state, so the Parcel constructor
        // restores an object with the same values.
        dest.writeParcelable(contentValues, flags);
    }
}
