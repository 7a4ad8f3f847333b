/*
 * Models one activity-feed entry whose whole state is a single ContentValues map keyed by the
 * "feed_items" column names, filled either from a server JSON object, from a database row, or from
 * a Parcel. The actor, object and target parts are kept as raw JSON strings and are parsed into
 * fresh Actor, FeedItemObject or Target wrappers on every getter call. Because of that, every
 * mutator of the object JSON edits a parsed copy and then writes the re-serialized body back
 * through setObject. The static helpers query, save and delete rows in the EVENT database, and
 * each of them does nothing but log when no event is selected. Equality and hashing depend only on
 * the "oid" value.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationSettings;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.socialsharing.interfaces.FlagIncludesYou;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.date.DateFormatterConstants;
import com.pelnenix.util.date.DateUtility;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Representation of a feed item.
 */
public class FeedItem implements Parcelable, IUpSyncable, FlagIncludesYou {

    /**
     * Backing store for every field; getters read and setters write column-named keys here, so
     * save and writeToParcel need no further mapping.
     */
    private ContentValues mContentValues;
    public static final String TAG = FeedItem.class.getSimpleName();
    
    public FeedItem() {
        mContentValues = new ContentValues();
    }
    
    /**
     * Keeps the caller's map by reference, so later setters on this item also change that map.
     */
    public FeedItem(ContentValues cValues) {
        mContentValues = cValues;
    }
    
    public FeedItem(JSONObject item) {
    	// Must run first so that mContentValues exists before initFromJSON calls the setters.
    	this();
        initFromJSON(item);
    }
    
    /**
     * Fills the columns in a fixed order inside one try block, so a failure stops everything after
     * it. A missing "id" throws before anything is set. An "actor" that is not a JSON object
     * throws after oid, verb and published are set, which leaves object and target unset.
     */
    private void initFromJSON(JSONObject item) {
        Object value;
        
        try {
            setOid(item.getString("id"));
            // optString yields "" for a missing key, which fromName maps to UNDEFINED.
            setVerb(Verb.fromName(item.optString("verb")));
            setPublished(DateUtility.stringToDate(item.optString("published")));
            
            if (item.has("actor")) {
                value = item.getJSONObject("actor");
                setActor(value instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) value) : value.toString());
            }
            if (item.has("object")) {
                value = item.getJSONObject("object");
                setObject(value instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) value) : value.toString());
            }
            if (item.has("target")) {
                value = item.getJSONObject("target");
                setTarget(value instanceof JSONObject ? JSONObjectInstrumentation.toString((JSONObject) value) : value.toString());
            }
            
        } catch (JSONException e) {
            CCLogger.warn(TAG, "initFromJSON", "Unable to parse item " + item);
        }        
    }

    public enum Verb {
        SHARE("share"),
        POST("post"),
        UNDEFINED("undefined");
        
        String name;   
        
        Verb(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        /**
         * Matching is exact and case-sensitive: "share" gives SHARE, while "Share", null and ""
         * all give UNDEFINED.
         */
        public static Verb fromName(String name) {
            if(name != null && !name.isEmpty()) {
                
                if(name.equals(SHARE.name))
                    return SHARE;
                else if(name.equals(POST.name))
                    return POST;
                else
                    return UNDEFINED;
            }
            return UNDEFINED;
        }
    }
    
    public enum ObjectType {
        TWEET("tweet"),
        INSTAGRAM("instagram"),
        FLICKR("flickr"),
        TEXT("text"),
        PHOTO("photo"),
        UNDEFINED("undefined");
        
        String name;   
        
        ObjectType(String name) {
            this.name = name;
        }
        
        /**
         * Uses the same exact matching as Verb.fromName, so "Photo" or an unknown type such as
         * "video" gives UNDEFINED.
         */
        public static ObjectType fromName(String name) {
            if(name != null && !name.isEmpty()) {
                if(name.equals(TWEET.name))
                    return TWEET;
                else if(name.equals(INSTAGRAM.name))
                    return INSTAGRAM;
                else if(name.equals(FLICKR.name))
                    return FLICKR;
                else if(name.equals(TEXT.name))
                    return TEXT;
                else if(name.equals(PHOTO.name))
                    return PHOTO;
                else
                    return UNDEFINED;
            }
            return UNDEFINED;
        }
    }
    
    
    /**
     * A read-only snapshot of one parse of the "object" JSON. Setting its fields changes nothing
     * on the FeedItem until the body is written back through setObject.
     */
    public static class FeedItemObject implements FlagIncludesYou {
        private static final String TAG = FeedItemObject.class.toString();
        JSONObject JSONBody;
        String oid;
        String content;
        String objectType;        
        String body;
        String remoteImage;
        JSONObject thumbnails;
        String thumbLowRes;
        String thumbHighRes;
        JSONObject likesJson;
        JSONObject commentJson;
        JSONObject flagJson;
        String likesUrl;
        String commentUrl;
        String flagUrl;
        boolean likesIncludesYou;
        boolean flagIncludesYou;
        int likesTotalCount;
        int commentsTotalCount;
        String link;
        
        /**
         * Parsing happens at once. If the body cannot be parsed, JSONBody stays null and every
         * field keeps its Java default.
         */
        public FeedItemObject(String json) {
        	this.body = json;
            init();
        }
        
        void init() {
            try {
                // Missing string keys become "" through optString, missing counts become 0 and
                // missing flags become false. The thumbnail strings are the exception and stay
                // null when "thumbnails" is absent.
                JSONBody = JSONObjectInstrumentation.init(body);
                oid = JSONBody.optString("id");
                objectType = JSONBody.optString("objectType");
                content = JSONBody.optString("content");
                link = JSONBody.optString("link");
                remoteImage = JSONBody.optString("image");
                thumbnails = JSONBody.optJSONObject("thumbnails");
                if (thumbnails != null) {
                    thumbLowRes = thumbnails.optString("lowres");
                    thumbHighRes = thumbnails.optString("highres");
                }
                // likesJson and the other blocks are the same instances held inside JSONBody, so a
                // put on them also changes the body.
                likesJson = JSONBody.optJSONObject("likes");
                if(likesJson != null) {
                    likesUrl = likesJson.optString("likesUrl");
                    likesIncludesYou = likesJson.optBoolean("includesYou");
                    likesTotalCount = likesJson.optInt("totalItems");
                }
                commentJson = JSONBody.optJSONObject("comments");
                if(commentJson != null) {
                    commentUrl = commentJson.optString("commentsUrl");
                    commentsTotalCount = commentJson.optInt("totalItems");
                }
                flagJson = JSONBody.optJSONObject("flag");
                if (flagJson != null) {
                	flagUrl = flagJson.optString("flagUrl");
                	flagIncludesYou = flagJson.optBoolean("includesYou");
                }
            }
            catch (JSONException e) {
                CCLogger.warn(TAG, "init", "Unable to parse body " + body);
            }
        }
        
        public JSONObject getJSONBody() {
            return JSONBody;
        }

        public String getOid() {
            return oid;
        }
        
        /**
         * Re-parses the stored text on each call, so an unknown or empty "objectType" gives
         * UNDEFINED.
         */
        public ObjectType getObjectType() {
            return ObjectType.fromName(objectType);
        }
        
        public String getContent() {
            return content;
        }
        
        public String getRemoteImage() {
            return remoteImage;
        }
        
        public String getThumbLowRes() {
            return thumbLowRes;
        }
        
        public JSONObject getLikesJson() {
            return likesJson;
        }
        
        public JSONObject getCommentJson() {
            return commentJson;
        }
        
        public JSONObject getFlagJson() {
        	return flagJson;
        }
        
        public String getLikesUrl() {
            return likesUrl;
        }
        
        public String getCommentUrl() {
            return commentUrl;
        }

        public String getFlagUrl() {
        	return flagUrl;
        }
        
        public boolean getLikesIncludesYou() {
            return likesIncludesYou;
        }
        
        @Override
        public boolean getFlagIncludesYou() {
        	return flagIncludesYou;
        }
        
        public int getLikesTotalCount() {
            return likesTotalCount;
        }
        
        public int getCommentsTotalCount() {
            return commentsTotalCount;
        }
    }
    
    /**
     * Parsed from the stored "actor" string. Its fields fall back to "" when keys are missing, and
     * to null when the body does not parse.
     */
    public static class Actor {
        private static final String TAG = Actor.class.toString();
        String oid;
        String ident;
        String objectType;
        String body;
        String displayName;
        String remoteImage;
        JSONObject JSONBody;
    
        Actor(String body) {
    		this.body = body;
    		init();
    	}
    
    	void init() {
    		try {
                JSONBody = JSONObjectInstrumentation.init(body); 
    			oid = JSONBody.optString("id");
    			ident = JSONBody.optString("ident");
    			objectType = JSONBody.optString("objectType");
    			displayName = JSONBody.optString("displayName");
    			remoteImage = JSONBody.optString("image");
    		}
    		catch (JSONException e)
    		{
    			CCLogger.warn(TAG, "init", "Unable to parse body " + body);
    		}
    	}

    	public String getOid() {
    	    return oid;
    	}
    	
        public String getIdent() {
            return ident;
        }

        public String getDisplayName() {
            return displayName;
        }
        
        public String getRemoteImage() {
            return remoteImage;
        }
    	
    }
    
    public static class Target {
        private static final String TAG = Target.class.toString();
        String oid;
        String objectType;
        String body;
        String displayName;
    
        Target(String body) {
    		this.body = body;
    		init();
    	}
    
    	private void init() {
    		try {
                JSONObject jsonBody = JSONObjectInstrumentation.init(body); 
    			oid = jsonBody.optString("id");
    			objectType = jsonBody.optString("objectType");
    			displayName = jsonBody.optString("displayName");
    		}
    		catch (JSONException e) {
    			CCLogger.warn(TAG, "init", "Unable to parse body " + body);
    		}
    	}

    	public String getOid() {
    	    return oid;
    	}
    	
    	/**
    	 * Turns the literal text "null" into a null result. Any other value, empty included, is
    	 * returned unchanged.
    	 */
    	public String getObjectType() {
    	    return !TextUtils.isEmpty(objectType) && objectType.equals("null") ? null : objectType;
    	}
    }
    
    /**
     * Builds the JSON by hand. oid and verb are quoted without escaping, so a null oid becomes
     * "null" inside quotes. The actor, object and target bodies are appended raw and must already
     * be valid JSON. published is formatted in the selected event's time zone, not in the UTC used
     * for storage.
     */
    @Override
    public String toString() {
        StringBuilder json = new StringBuilder(500);
        json.append("{\"id\":");
        json.append("\"" + getOid() + "\"");
        json.append(",\"verb\":");
        // getVerb never returns null, because fromName falls back to UNDEFINED.
        json.append("\"" + getVerb().getName() + "\"");
        json.append(",\"published\":");
        json.append( "\"" + SyncDateHelper.formatForDB(getPublished(), Event.getSelectedEventTimeZone()) + "\"");
        
        Actor selectedActor = getActor();
        if(selectedActor != null) {
            json.append(",\"actor\":");
            json.append(selectedActor.body);
        }
        FeedItemObject selectedObject = getObject();
        if(selectedObject != null) {
            json.append(",\"object\":");
            json.append(selectedObject.body);
        }
        Target selectedTarget = getTarget();
        if(selectedTarget != null) {
            json.append(",\"target\":");
            json.append(selectedTarget.body);
        }        
        json.append("}");        
        return json.toString();
    }
    
	public String getOid() {
        return mContentValues.getAsString("oid");
    }

    public void setOid(String oid) {
        mContentValues.put("oid", oid);
    }
    
    /**
     * A missing "pk" reads as 0, as it does on an item that has never been saved.
     */
    public long getId() {
        Long toReturn = mContentValues.getAsLong("pk");
        return toReturn == null ? 0 : toReturn.longValue();
    }
    
    public void setId(long id) {
        mContentValues.put("pk", id);      
    }
    
    public Date getCreatedAt() {
        return getAsUTCDate("created_at");
    }
    
    public void setCreatedAt(Date createdAt) {
        putUTC("created_at", createdAt);
    }
    
    public void setUpdatedAt(Date updatedAt) {
        putUTC("updated_at", updatedAt);
    }
    
    /**
     * Stored dates are strings written in UTC by putUTC, and are read back with the same zone.
     */
    public Date getAsUTCDate(String key) {
        String utcDateStr = mContentValues.getAsString(key);
        return SyncDateHelper.getDate(utcDateStr, DateFormatterConstants.UTC_TZ);
    }
    
    /**
     * A null date stores an explicit NULL rather than dropping the key, so an update clears that
     * column.
     */
    public void putUTC(String column, Date date) {
        if(date != null) {
            String utcDateStr = SyncDateHelper.formatForDB(date, DateFormatterConstants.UTC_TZ);
            mContentValues.put(column, utcDateStr);
        } else
            mContentValues.putNull(column);
    }

    public Verb getVerb() {
        String verbStr = mContentValues.getAsString("verb");
        return Verb.fromName(verbStr);
    }

    /**
     * Requires a non-null verb, since getName is called on it.
     */
    public void setVerb(Verb verb) {
        mContentValues.put("verb", verb.getName());
    }

    public Date getPublished() {
        return getAsUTCDate("published");
    }

    public void setPublished(Date published) {
        putUTC("published", published);
    }

    /**
     * Returns null only when the key is absent. Otherwise it returns a new Actor on each call, so
     * keep one reference instead of calling this repeatedly.
     */
    public Actor getActor() {
        String actorStr = mContentValues.getAsString("actor");
        return actorStr == null ? null : new Actor(actorStr);
    }

    public void setActor(String actor) {
        mContentValues.put("actor", actor);
    }

    public FeedItemObject getObject() {
        String objStr = mContentValues.getAsString("object");
        return objStr == null ? null : new FeedItemObject(objStr);
    }

    public void setObject(String object) {
        mContentValues.put("object", object);
    }

    @Override
    public boolean getFlagIncludesYou() {
    	// Parses the object twice. The result is false when there is no object or when its "flag"
    	// block lacks a true "includesYou".
    	return getObject() != null  && getObject().getFlagIncludesYou();
    }
      
    public void setRemoved(boolean isRemoved) {
        mContentValues.put("removed", isRemoved);
    }
    
    public boolean getRemoved() {
        Boolean toReturn = mContentValues.getAsBoolean("removed");
        // An absent "removed" value reads as false.
        return toReturn != null ? toReturn.booleanValue() : false;
    }

    public Target getTarget() {
        String targetStr = mContentValues.getAsString("target");
        return targetStr == null ? null : new Target(targetStr);
    }

    public void setTarget(String target) {
        mContentValues.put("target", target);
    }
      
    /**
     * All five conditions must hold: the feature is on, an object exists, it has a "comments"
     * block, its type is TEXT or PHOTO, and "commentsUrl" is non-empty. A "tweet" object with a
     * comments URL gives false, and so does a "photo" whose comments block has no "commentsUrl",
     * because optString gives "".
     */
    public boolean isCommentable() {
        boolean commentable = false;
        
        if(ApplicationSettings.isFeatureEnabled("activity_feed_comments") && getObject() != null && getObject().getCommentJson() != null) {
            switch(getObject().getObjectType()) {
                case TEXT:
                case PHOTO:
                    if(!TextUtils.isEmpty(getObject().getCommentUrl())) {
                        commentable = true;
                    }
                break;
                default:
                break;
            }
        }
        return commentable;
    }
    
    /**
     * Applies the same rules as isCommentable, using the "activity_feed_flagging" feature, the
     * "flag" block and "flagUrl".
     */
    public boolean isFlaggable() {
        boolean flaggable = false;
        
        if(ApplicationSettings.isFeatureEnabled("activity_feed_flagging") && getObject() != null && getObject().getFlagJson() != null) {
            switch(getObject().getObjectType()) {
                case TEXT:
                case PHOTO:
                    if(!TextUtils.isEmpty(getObject().getFlagUrl())) {
                        flaggable = true;
                    }
                    break;
                default:
                    break;
            }
        }
        return flaggable;
    }

    /**
     * Requires an object that parses; only JSONException is caught. Unlike setLikesCount, this
     * creates an empty "comments" block when none exists. Putting that block into the body
     * attaches it, and setObject then persists the whole body in memory.
     */
    public void setCommentsCount(int count) {
        try {
            FeedItemObject obj = getObject();
            if(obj.getCommentJson() == null) {
                obj.commentJson = new JSONObject();
            }
            JSONObject commentJson = obj.getCommentJson();
            commentJson.put("totalItems", count);
            JSONObject body = obj.getJSONBody();
            body.put("comments", commentJson);
            // Without this write-back, the edit would stay on the parsed copy and be lost, because
            // getObject parses anew each time.
            setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
        } catch(JSONException e) {
            CCLogger.error(TAG, "setCommentsCount", "Unable to put comments count", e);
        }
    }
    
    /**
     * Replaces the whole "flag" block. Like the other setters it needs an object, and it changes
     * only memory until save runs.
     */
    public void setFlag(JSONObject flag) {
    	try {
    		FeedItemObject obj = getObject();
    		JSONObject body = obj.getJSONBody();
    		body.put("flag", flag);
    		setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
    	} catch (JSONException e) {
    		CCLogger.error(TAG, "setFlag", "Unable to put flag", e);
    	}
    }
    
    public void setLikes(JSONObject likes) {
        try {
            FeedItemObject obj = getObject();
            JSONObject body = obj.getJSONBody();
            body.put("likes", likes);
            setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
        } catch(JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }
    
    /**
     * Requires an existing "likes" block, because getLikesJson is used without a null check or
     * creation.
     */
    public void setLikesCount(int count) {
        try {
            FeedItemObject obj = getObject();
            JSONObject likesJson = obj.getLikesJson();
            likesJson.put("totalItems", count);
            JSONObject body = obj.getJSONBody();
            body.put("likes", likesJson);
            setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
        } catch(JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes count", e);
        }
    }
    
    /**
     * Has the same precondition as setLikesCount: an object with a "likes" block.
     */
    public void setLikesIncludesYou(boolean includesYou) {
        try {
            FeedItemObject obj = getObject();
            JSONObject likesJson = obj.getLikesJson();
            likesJson.put("includesYou", includesYou);
            JSONObject body = obj.getJSONBody();
            body.put("likes", likesJson);
            setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
        } catch(JSONException e) {
            CCLogger.error(TAG, "setLikesCount", "Unable to put likes includesYou", e);
        }
    }
    
    /**
     * Unlike the likes setters, this is guarded, so an item without an object or "flag" block is
     * left unchanged.
     */
    public void setFlagIncludesYou(boolean flagIncludesYou) {
    	try {
    		FeedItemObject obj = getObject();
    		if(obj != null && obj.getFlagJson() != null) {
    			JSONObject flagJson = obj.getFlagJson();
    			flagJson.put("includesYou", flagIncludesYou);
    			JSONObject body = obj.getJSONBody();
    			body.put("flag", flagJson);
    			setObject(body instanceof JSONObject ? JSONObjectInstrumentation.toString(body) : body.toString());
    		}
    	} catch (JSONException e) {
    		CCLogger.error(TAG, "setFlagIncludesYou", "Unable to put flag includesYou", e);
    	}
    }

    @Override
    public JSONObject getSyncable() {
        return null;
    }

    @Override
    public void onSyncSuccess(Object serverResponse) {
    }

    /**
     * Upserts by oid. An item with a null or empty oid, or any call made with no selected event,
     * writes nothing. An existing row keeps its pk and created_at and gets a new updated_at, while
     * a new row gets both timestamps set to the same instant.
     */
    public void save() {
        String tableName = "feed_items";
        if(Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "save " + FeedItem.class.getSimpleName() + " with tableName: " + tableName, "Unable to perform query without a selected event");
        } else {
            Date now = new Date();
            if(!StringUtility.isNullOrEmpty(getOid())) {
                FeedItem item = FeedItem.findFirstByOid(getOid());
                if(item != null) {
                    setUpdatedAt(now);
                    setId(item.getId());
                    // Copies the stored creation time so that an update does not overwrite it with
                    // whatever this instance holds.
                    setCreatedAt(item.getCreatedAt());

                    StorageManager.getInstance().getDatabaseQueryHelper().update(
                        DBContext.DBContextType.EVENT, tableName, mContentValues,
                        String.format("%s = ?", "oid"), new String[] { getOid() }
                        );

                } else {
                    setUpdatedAt(now);
                    setCreatedAt(now);
                    // Dropping pk lets the database assign the key. A stale pk from a parcel or a
                    // copied item could otherwise collide with an existing row.
                    mContentValues.remove("pk");

                    long pk = StorageManager.getInstance().getDatabaseQueryHelper().insertOrThrow(
                        DBContext.DBContextType.EVENT, tableName, "last_sync", mContentValues);

                    // Only a non-negative key is stored; otherwise the item keeps whatever pk it
                    // had, which is none after the remove above.
                    if (pk >= 0) {
                        setId(pk);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no event is selected, when no row matches, or when the query throws. When
     * several rows match, only the first is used.
     */
    public static FeedItem findFirstByOid(String oid) {
        String tableName = "feed_items";
        FeedItem item = null;
        Cursor cursor = null;
        
        if(Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "save " + FeedItem.class.getSimpleName() + " with tableName: " + tableName, "Unable to perform query without a selected event");
        } else {
            try {           
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(
                    DBContext.DBContextType.EVENT, 
                    true,
                    tableName,
                    null,
                    String.format("%s = ?", "oid"),
                    new String[] { oid },
                    null, // group by
                    null, // having
                    null, // order by
                    null // limit
                );
                
                if(cursor != null) {
                    if(cursor != null && cursor.moveToFirst()) {                    
                        ContentValues cValues = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, cValues);
                        item = new FeedItem(cValues);
                    }
                }
            }
            catch(Exception ex) {
                // a failed query yields no item
            }
            finally {
                // Closes the cursor on every path, success or failure, and ignores any error from
                // close.
                if(cursor != null) {
                    try { cursor.close(); } catch(Exception e) {}
                }
            }
        }
        return item;
    }

    /**
     * Never returns null. A null where together with null args selects every row, and if the read
     * fails partway the rows already read are returned.
     */
    private static List<FeedItem> getFeedItemsByCriteria(String tableName, String where, String[] args) {
        List<FeedItem> items = new ArrayList<FeedItem>();
        Cursor cursor = null;
        
        if(Event.getSelectedEventJSON() == null) {
            CCLogger.error(TAG, "getFeedItemsByCriteria with tableName = " + tableName + ", selection = " + where + ", selectionArgs = " + Arrays.toString(args) );
        } else {
            try {           
                cursor = StorageManager.getInstance().getDatabaseQueryHelper().query(
                    DBContext.DBContextType.EVENT, 
                    true,
                    tableName,
                    null,
                    where,
                    args,
                    null, // group by
                    null, // having
                    null, // order by
                    null // limit
                );
                
                // moveToFirst is false for an empty result, which leaves the list empty instead of
                // entering the loop.
                if(cursor != null && cursor.moveToFirst()) {
                    do {
                        ContentValues cValues = new ContentValues();
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, cValues);
                        items.add(new FeedItem(cValues));
                    } while(cursor.moveToNext());
                }
            } catch(Exception ex) {
                // return whatever rows were read before the failure
            } finally {
                if(cursor != null) {
                    try { cursor.close(); } catch(Exception e) {}
                }
            }
        }
        return items;
    }
    
    public static List<FeedItem> getAllUnfilteredFeedItems() {
        return getFeedItemsByCriteria("feed_items", null, null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the map is written, so a parcel round trip keeps every column, pk and timestamps
        // included.
        dest.writeParcelable(mContentValues, 0);
    }
    
    public static final Parcelable.Creator<FeedItem> CREATOR = new Parcelable.Creator<FeedItem>() {
        @Override
        public FeedItem createFromParcel(Parcel source) {
            return new FeedItem(source);
        }

        @Override
        public FeedItem[] newArray(int size) {
            return new FeedItem[size];
        }
    };
    
    public FeedItem(Parcel source) {
        // Reads the map back with the ContentValues class loader, matching the single
        // writeParcelable call in writeToParcel.
        mContentValues = (ContentValues)source.readParcelable(ContentValues.class.getClassLoader());
    }
    
    public static int deleteAllUnfilteredFeeds() {
        return StorageManager.getInstance().getDatabaseQueryHelper().deleteAll(DBContext.DBContextType.EVENT, "feed_items");
    }
    
    /**
     * Loads every shared item and saves each one in turn, one database write per row. Items
     * without an object or a "likes" block are skipped and not saved.
     */
    public static void clearLikesIncludesYouInUnfilteredFeeds() {
        String where = String.format("%s=?", "verb");
        for(FeedItem item : getFeedItemsByCriteria("feed_items", where, new String[] { Verb.SHARE.getName() })) {
            FeedItemObject obj = item.getObject();
            if(obj != null && obj.getLikesJson() != null) {
                // The change lives only in memory until save writes it, and save skips items that
                // lack an oid.
                item.setLikesIncludesYou(false);
                item.save();
            }
        }
    }
    
    /**
     * Saves every shared item, including those without a flag block that setFlagIncludesYou leaves
     * unchanged. Their updated_at still moves forward.
     */
    public static void clearFlagsIncludesYouInUnfilteredFeeds() {
    	String where = String.format("%s=?", "verb");
        for(FeedItem item : getFeedItemsByCriteria("feed_items", where, new String[] { Verb.SHARE.getName() })) {
            item.setFlagIncludesYou(false);
            item.save();
        }
    }

    @Override
    public boolean equals(Object object) {
        if(this == object)
            return true;

        if(object == null || getClass() != object.getClass())
            return false;
        
        // Two items with a null oid are equal only when they are the same instance.
        if(getOid() == null)
            return false;

        FeedItem feedItem = (FeedItem)object;
        return getOid().equals(feedItem.getOid());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Gives 31 plus the oid's hash, or 31 when oid is null. This agrees with equals, since
        // equal items share an oid.
        return 0 + (prime + (getOid() == null ? 0 : getOid().hashCode()));
    }
}
