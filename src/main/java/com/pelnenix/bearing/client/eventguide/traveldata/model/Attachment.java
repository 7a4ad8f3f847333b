/*
 * Holds one attachment record as a ContentValues map. Each setter fills one key, or
 * buildAttachmentFromJSON fills all of them from the same key names in a JSON object, and
 * getContentValues hands the map to the caller.
 */
package com.pelnenix.bearing.client.eventguide.traveldata.model;

import android.content.ContentValues;

import org.json.JSONObject;

/**
 * Represents an Attachment, stored as ContentValues.
 */
public class Attachment {

    /**
     * Created once in the constructor and never replaced, so every setter writes into the same map
     * and a second call with the same key overwrites the earlier value.
     */
    ContentValues contentValues;

    public Attachment() {

        contentValues = new ContentValues();
    }

    /**
     * Returns the live map, not a copy, so setter calls made afterwards still show up in what the
     * caller holds.
     */
    public ContentValues getContentValues() {

        return contentValues;
    }

    public void setOid(String oid) {

        contentValues.put("oid", oid);
    }

    public void setDisposition(String disposition) {

        contentValues.put("disposition", disposition);
    }

    public void setKind(String kind) {

        contentValues.put("kind", kind);
    }

    public void setContentLength(int contentLength) {

        contentValues.put("content_length", contentLength);
    }

    public void setContentUrl(String contentUrl) {

        contentValues.put("content_url", contentUrl);
    }

    public void setContentCheckSum(String contentCheckSum) {

        contentValues.put("content_checksum", contentCheckSum);
    }

    public void setContent(String content) {

        contentValues.put("content", content);
    }

    public void setCreatedAt(String datetime) {

        contentValues.put("created_at", datetime);
    }

    public void setUpdatedAt(String datetime) {

        contentValues.put("updated_at", datetime);
    }

    public void setDeletedAt(String datetime) {

        contentValues.put("deleted_at", datetime);
    }

    public void setLastSync(String lastSync) {

        contentValues.put("last_sync", lastSync);
    }

    public static Attachment buildAttachmentFromJSON(JSONObject obj) {

        //Create a new Attachment
        Attachment attachment = new Attachment();

        //Fill the values
        attachment.setOid(getStringFromJSONObject(obj, "oid"));
        attachment.setDisposition(getStringFromJSONObject(obj, "disposition"));
        attachment.setKind(getStringFromJSONObject(obj, "kind"));
        // optInt yields 0 when the key is absent, null or not numeric, so a missing length is
        // stored as 0 rather than left out.
        attachment.setContentLength(obj.optInt("content_length"));
        attachment.setContentUrl(getStringFromJSONObject(obj, "content_url"));
        attachment.setContentCheckSum(getStringFromJSONObject(obj, "content_checksum"));
        attachment.setContent(getStringFromJSONObject(obj, "content"));
        attachment.setCreatedAt(getStringFromJSONObject(obj, "created_at"));
        attachment.setUpdatedAt(getStringFromJSONObject(obj, "updated_at"));
        attachment.setDeletedAt(getStringFromJSONObject(obj, "deleted_at"));
        attachment.setLastSync(getStringFromJSONObject(obj, "last_sync"));

        return attachment;
    }

    /**
     * isNull is true both for a missing key and for an explicit JSON null, and either case stores
     * null under the key; otherwise optString turns non-string values into text, so the number 42
     * becomes "42".
     */
    private static String getStringFromJSONObject(JSONObject obj, String key) {

        if (obj.isNull(key)) {
            return null;
        } else {
            return obj.optString(key);
        }
    }
}
