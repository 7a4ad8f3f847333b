/*
 * Turns one social wall JSON item into ContentValues keyed by database column names. The JSON
 * constructor reads the id, verb and published date, and stores the actor and object sub-objects
 * as JSON text. The nested SocialWallItemObject reparses that object text and reads display
 * fields, using empty-string defaults.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Object that represents a Social Wall FeedItem and its contents
 */
public class SocialWallItem {

    private static final String TAG = SocialWallItem.class.getSimpleName();
    /**
     * The only storage for the item: each setter writes one column, and getContentValues returns
     * this same instance.
     */
    private ContentValues contentValues = new ContentValues();

    public SocialWallItem() {
    }

    /**
     * @param item - JSON SocialWall item
     */
    public SocialWallItem(JSONObject item) {
        this();
        initFromJSON(item);
    }

    /**
     * Initialize the SocialWallItem fields from the given SocialWall object.
     *
     * @param item - JSON SocialWall item
     */
    private void initFromJSON(JSONObject item) {
        try {
            // id is required. getString throws when it is missing, which jumps to the catch and
            // leaves every column unset.
            setOid(item.getString("id"));

            // optString gives an empty string for a missing verb or published value rather than
            // throwing.
            setVerb(item.optString("verb"));
            setPublished(DateUtility.stringToDate(item.optString("published")));

            // actor and object are optional, but when present they have to be JSON objects. Any
            // other type makes getJSONObject throw, and the columns already set (oid, verb,
            // published) are kept.
            if (item.has("actor")) {
                JSONObject actor = item.getJSONObject("actor");
                setActor(actor instanceof JSONObject ? JSONObjectInstrumentation.toString(actor) : actor.toString());
            }

            if (item.has("object")) {
                JSONObject object = item.getJSONObject("object");
                setObject(object instanceof JSONObject ? JSONObjectInstrumentation.toString(object) : object.toString());
            }
        } catch (JSONException e) {
            // Failures are only logged, and a partly filled item still reaches the caller.
            CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + item);
        }
    }

    public void setOid(String oid) {
        this.contentValues.put("oid", oid);
    }

    public String getOid() {
        return this.contentValues.getAsString("oid");
    }

    public void setVerb(String verb) {
        this.contentValues.put("verb", verb);
    }

    public void setPublished(Date published) {
        putUTC("published", published);
    }

    public void setActor(String actor) {
        this.contentValues.put("actor", actor);
    }

    public void setObject(String object) {
        this.contentValues.put("object", object);
    }

    /**
     * Stores the date as database-formatted text in UTC, or an explicit null, so the column is
     * present either way.
     */
    public void putUTC(String columnName, Date date) {
        if (date != null) {
            String theDate = SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
            this.contentValues.put(columnName, theDate);
        } else {
            this.contentValues.putNull(columnName);
        }
    }

    public ContentValues getContentValues() {
        return contentValues;
    }

    /**
     * Object structure for a Social Wall object, to reduce repetitive parsing.
     */
    public static class SocialWallItemObject {

        private JSONObject obj;

        /**
         * A null or unparsable string yields an empty JSONObject, so every getter below returns
         * its default instead of failing. A null input becomes an empty string, which the
         * JSONObject constructor rejects, so it lands in the catch.
         */
        public SocialWallItemObject(String jsonString) {
            if (jsonString == null) {
                jsonString = "";
            }
            try {
                obj = new JSONObject(jsonString);
            } catch (JSONException e) {
                obj = new JSONObject();
            }
        }

        public FeedItem.ObjectType getObjectType() {
            return FeedItem.ObjectType.fromName(obj.optString("objectType", ""));
        }

        public String getImageUrl() {
            return obj.optString("image", "");
        }

        public String getThumbnailLowRes() {
            // Returns an empty string when either the thumbnails object or its lowres entry is
            // missing; getThumbnailHighRes works the same way.
            JSONObject thumbnails = obj.optJSONObject("thumbnails");
            return thumbnails != null ? thumbnails.optString("lowres", "") : "";
        }

        public String getThumbnailHighRes() {
            JSONObject thumbnails = obj.optJSONObject("thumbnails");
            return thumbnails != null ? thumbnails.optString("highres", "") : "";
        }

        public String getText() {
            return obj.optString("content", "");
        }

        public String getLink() {
            return obj.optString("link", "");
        }
    }
}
