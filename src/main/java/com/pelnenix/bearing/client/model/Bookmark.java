/*
 * Keeps one bookmark per entity, keyed by base table name and record oid, in the local "bookmarks"
 * table and mirrors each change to the server. Static helpers look up, create, toggle or delete a
 * bookmark locally, then send a create or delete request through CompassHubHandler. getSyncable
 * builds the JSON for upload, and onSyncSuccess stores the oid from the response and saves again.
 * Every successful save or delete raises per-name change flags, which hasChanged reads and clears.
 */
package com.pelnenix.bearing.client.model;

import android.text.TextUtils;

import com.pelnenix.bearing.client.eventguide.bookmark.BookmarkHelper;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "bookmarks")
public class Bookmark extends SyncObject implements AggregateMappable, IUpSyncable {
    
    private final static String TAG = Bookmark.class.getSimpleName();
    
    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        // The two entity columns are added after the inherited ones.
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        return toReturn;
    }
    
    @Override
    public Set<String> propertyNames() {
        return propertyNamesAndTypes().keySet();
    }
    
    @Override
    public Class<?> propertyType(String name) {
        return propertyNamesAndTypes().get(name);
    }
    
    /*
     * Static Bookmark Finders
     */
    
    public static Bookmark createBookmarkWithTableNameAndEntityOid(String tableName, String oid) {
        Bookmark newBookmark = new Bookmark();
        newBookmark.setEntityTableName(tableName);
        newBookmark.setEntityRecordOid(oid);
        
        return newBookmark;
    }
    
    public static Bookmark findBookmarkWithTableNameAndEntityOid(String tableName, String oid) {
        
        Bookmark bookmark = null;
        // A null or empty table name or oid returns null without querying.
        if(!TextUtils.isEmpty(tableName) && !TextUtils.isEmpty(oid)) {
            // tableName
            String baseTableName = EntityMetadata.baseTableNameFor(tableName);
            String entityTableNameKey = "entity_table_name";
            
            // recordOid
            String entityRecordOidKey = "entity_record_oid";
            
            // The table name is first reduced to its base name, so variant names for the same
            // entity match the same row; only the first match is returned.
            bookmark = findFirstByCriteria(Bookmark.class, String.format(
                "%s = ? and %s = ?", entityTableNameKey, entityRecordOidKey), baseTableName, oid);
        }

        return bookmark;
    }

    /*
     * Bookmark Actions
     */
    public static boolean isBookmark(String tableName, String oid) {
        // Empty strings also give false, because the finder returns null for them.
        return tableName != null && oid != null && findBookmarkWithTableNameAndEntityOid(tableName, oid) != null;
    }
    
    /**
     * An existing bookmark is deleted and the method returns false; otherwise a new one is saved
     * and it returns true. The same flag then picks a DELETE or a create request, and null
     * arguments send nothing and return false.
     */
    public static boolean toggleBookmark(String entityTableName, String entityRecordOid) {
        boolean didBookmark = false;
        if (entityTableName != null && entityRecordOid != null) {
            String tableName = EntityMetadata.baseTableNameFor(entityTableName);
            
            Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, entityRecordOid);
            if (bookmark != null) {
                bookmark.delete();
            } else {
                bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid(tableName, entityRecordOid);
                bookmark.save();
                didBookmark = true;
            }
            
            // On the delete path the already-deleted object is still passed along, because its oid
            // is needed to build the DELETE URI.
            postToHub(bookmark, didBookmark);
        }
        return didBookmark;
    }
    
    private static void postToHub(Bookmark bookmark, boolean didBookmark) {
        if (didBookmark) {
            sendPost(bookmark);
        } else {
            sendDelete(bookmark);
        }
    }
    
    private static void sendDelete(Bookmark bookmark) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL);
        // The request targets the bookmark base URL plus "/" and this bookmark's oid.
        String uri = builder.toString() + "/" + bookmark.getOid();
        CompassHubHandler cch = new CompassHubHandler();
        cch.doDelete(uri, bookmark);
    }
    
    private static void sendPost(Bookmark bookmark) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_BOOKMARK_URL);
        // A create posts to the collection URL with no oid. onSyncSuccess later records an oid
        // from a response shaped like {"bookmark":{"oid":...}}.
        String uri = builder.toString();
        CompassHubHandler cch = new CompassHubHandler();
        cch.doCreate(uri, bookmark);
    }
    
    /**
     * Creates a bookmark, similarly to toggleBookmark, except this is used explicitly to create
     * it when it doesn't exist yet. The bookmark is only created if it doesn't exist, and is
     * also synced to the server.
     * @param tableName - name of table containing the entity to be bookmarked
     * @param entityOid - OID of the entity to be bookmarked
     * @return True when a new bookmark was created
     */
    public static boolean createBookmarkAndSync(String tableName, String entityOid) {
        // Like toggleBookmark, the table name is saved converted to its base name.
        boolean bookmarkCreated = true;
        // isBookmark passes the name as given, and the finder converts it to the base name. The
        // metric is logged with the caller's original table name.
        if (!isBookmark(tableName, entityOid)) {
            Bookmark bookmark = Bookmark.createBookmarkWithTableNameAndEntityOid(EntityMetadata.baseTableNameFor(tableName), entityOid);
            bookmark.save();
            sendPost(bookmark);
            
            BookmarkHelper.logMetric(true,
                                     TrackedParameterContext.ACTION_CONTEXT_DETAIL,
                                     tableName,
                                     entityOid);
        } else {
            // An existing bookmark is left as it is: nothing is saved, sent or logged.
            bookmarkCreated = false;
        }
        return bookmarkCreated;
    }
    
    /**
     * Syncs and deletes the bookmark for the specified entity. 
     * @param tableName - name of table containing the entity to be bookmarked
     * @param entityOid - OID of the entity to be bookmarked
     * @return True when bookmark exists and is deleted
     */
    public static boolean deleteBookmarkAndSync(String tableName, String entityOid) {
        // No base-name conversion is needed here, because the finder does it.
        Bookmark bookmark = Bookmark.findBookmarkWithTableNameAndEntityOid(tableName, entityOid);
        boolean bookmarkDeleted = false;
        
        if (bookmark != null) {
            bookmark.delete();
            // The DELETE is sent after the local delete and uses the removed object's oid.
            sendDelete(bookmark);
            bookmarkDeleted = true;
        }
        
        return bookmarkDeleted;
    }
    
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
    /**
     * Sync Stuff
     */
    
    // The JSON names these columns "entity_oid" and "entity_type"; they map to
    // "entity_record_oid" and "entity_table_name".
    private static String[][] jsonToColumnMap = { 
            {"entity_oid", "entity_record_oid"}, 
            {"entity_type", "entity_table_name"} 
    };
    
    @Override
    public JSONObject getSyncable() {
        // Always serialized under "bookmark"
        
        JSONObject json = AggregateDeserializer.toJSON(this, "bookmark");
        
        // The entity type is sent as the model class name
        String entityType = EntityMetadata.modelClassNameForTableName(getEntityTableName());
        // toJSON is expected to return an object with a "bookmark" entry. entity_type there is set
        // to the model class name; if that fails, the error is logged and the JSON goes out
        // without it.
        try {
            json.getJSONObject("bookmark").put("entity_type", entityType);
        }
        catch (JSONException e) {
            CCLogger.error(TAG, "getSyncable: failed to insert entity type for object=" + json);
        }
        return json;
    }
    
    @Override
    public void onSyncSuccess(Object object) {
        
        if (object instanceof JSONObject) {
            try {
                // If "bookmark" or "oid" is missing, getString or getJSONObject throws a
                // JSONException, which is logged below, and nothing is saved.
                String oid = ((JSONObject) object).getJSONObject("bookmark").getString("oid");
                if (oid != null) {
                    setOid(oid);
                }

                try {
                    // save runs the duplicate check with the new oid, so a stored row for the same
                    // entity that has no oid or a different oid is deleted before this one is
                    // written.
                    save();
                }
                catch (Exception e) {
                    CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", object, e.getLocalizedMessage()), e);
                }
            }
            catch (JSONException e) {
                CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", object, e.getLocalizedMessage()), e);
            }
        }
    }

    @Override
    public String[][] getMappingFrom(String object) {
        // The same two-pair mapping is returned whatever the argument.
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject jsonObject, String modelClass) {
        // nothing to implement here!
    }
    
    /*
     * Handles duplicate bookmarks: an existing bookmark for the same entity with a
     * different oid is deleted first.
     */
    @Override
    public long save() {
        // This lookup finds any stored bookmark for the same entity. It is deleted only when this
        // object has an oid and the two oids differ, and a null stored oid counts as different.
        Bookmark bookmark = findBookmarkWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());
        if (bookmark != null && getOid() != null && !getOid().equals(bookmark.getOid())) {
            bookmark.delete();
        }
        long result =  super.save();
        // -1 marks a failed save, so only a successful save raises the change flags.
        if (result != -1) {
            setChanged();
        }
        return result;
    }
    
    @Override
    public long delete() {
        long result = super.delete();
        // A result of 0 means no row was removed, so the flags stay as they are.
        if (result != 0) {
            setChanged();
        }
        return result;
    }
    
    
    /*
     * Per-name flags recording whether bookmarks changed since that name last checked.
     */
    private static java.util.Map<String, Boolean> hasChanged;
    
    /**
     * Created on first use; the same map object is both the lock and the store.
     */
    private static java.util.Map<String, Boolean> getHasChangedMapping() {
        if (hasChanged == null) {
            hasChanged = new HashMap<String, Boolean>();
        }
        return hasChanged;
    }
    
    /**
     * Sets every name registered so far to true. A name is registered only by calling hasChanged.
     */
    private static void setChanged() {
        synchronized (getHasChangedMapping()) {
           for (String key : getHasChangedMapping().keySet()) {
               getHasChangedMapping().put(key, true);
           }
        }
    }
    
    /**
     * Returns the stored flag and resets it to false. For example, the first hasChanged("list")
     * returns true and registers the name, a second call returns false, and after a bookmark save
     * it returns true again.
     */
    public static boolean hasChanged(String name) {
        boolean state = true; // unknown names count as changed
        synchronized (getHasChangedMapping()) {
            Boolean value = getHasChangedMapping().get(name);
            // The flag is cleared whether or not the name existed, which registers new names for
            // later setChanged calls.
            getHasChangedMapping().put(name, false);
            if (value != null) {
                state = value.booleanValue();
            }
        }
        return state;
    }

    
}
