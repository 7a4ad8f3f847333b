/*
 * Downloads the signed-in user's personal records for the selected event (bookmarks, schedule
 * items, invitees, ratings, deleted items and any other keyed arrays in the response) and merges
 * them into the local event database. sync blocks on a Volley request whose since parameter is the
 * newest server-written updated_at found in the local tables. parseUserAggregate then turns each
 * keyed array into model objects through syncEmbeddedType, drops rows already stored unchanged,
 * and hands the rest, plus deleted items, to commitToDatabase. changedTableClasses collects the
 * model classes that got saves during one parse and decides which content URIs are notified after
 * the transaction. A shared AtomicBoolean lets another thread stop parsing between arrays.
 */
package com.pelnenix.bearing.client.eventguide.sync.usersync;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.eventguide.myschedule.MyScheduleHandler;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ISyncTask;
import com.pelnenix.bearing.client.eventguide.sync.downsync.SyncTaskHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Bookmark;
import com.pelnenix.bearing.client.model.CompassItem;
import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.ScheduleItem;
import com.pelnenix.bearing.client.model.ScheduleItemInvitee;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.User;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.user.MyBadgeCache;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.EventContentProvider;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.CollectionUtility;
import com.pelnenix.util.date.DateUtility;
import com.pelnenix.util.testing.CCSyncTimeStampStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserAggregateSync implements ISyncTask{
    private static final String TAG = UserAggregateSync.class.getSimpleName();

    /**
     * Shared with whoever constructed this task, so a flag set elsewhere also stops this sync; it
     * is checked by checkInterrupt after each aggregate key.
     */
    private final AtomicBoolean interrupt;
    /**
     * Static, so every instance sees the same value. It is recomputed from the database on each
     * URL build and stamped onto saved objects as their last sync time.
     */
    private static Date lastDownSync;
    /**
     * Built lazily by getUserAggregateMapping; maps a plural response key to the singular key that
     * wraps each row's fields.
     */
    private HashMap<String, String> aggregateMap;
    /**
     * Per-parse record of model classes that received saves; cleared at the start of each
     * non-empty parse and read after commit to pick URIs to notify.
     */
    private HashSet<Class> changedTableClasses = null;

    public UserAggregateSync(AtomicBoolean interrupt) {
        this.interrupt = interrupt;
    }

    /**
     * Recomputes lastDownSync before building the URL. resetLastDownSyncDate always assigns a
     * non-null date, so the since parameter is always added; with no server-written rows it is the
     * epoch formatted with the pattern below.
     */
    static String getUserAggregateSyncUrl() {
        resetLastDownSyncDate();
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_USER_AGGREGATE);
        builder.appendAccessToken();

        if(UserAggregateSync.lastDownSync != null){
            String dateString = DateUtility.DateFormatHolder.formatFor("yyyy-MM-dd HH:mm:ss.SSS").format(UserAggregateSync.lastDownSync);
            builder.appendQueryParameter("since", dateString);
        }
        return builder.toString();
    }

    /**
     * Each row arrives wrapped as {"bookmark": {...}} under the "bookmarks" key. This map gives
     * the wrapper key used to reach fields such as oid and activity_oid.
     */
    private Map<String, String> getUserAggregateMapping() {
        if (this.aggregateMap == null) {
            this.aggregateMap = new HashMap<String, String>();
            this.aggregateMap.put("bookmarks", "bookmark");
            this.aggregateMap.put("photos", "photo");
            this.aggregateMap.put("checkins", "checkin");
            this.aggregateMap.put("ratings", "rating");
            this.aggregateMap.put("schedule_items", "schedule_item");
            this.aggregateMap.put("notes", "note");
            this.aggregateMap.put("deleted_items", "deleted_item");
            this.aggregateMap.put("schedule_item_invitees", "schedule_item_invitee");
        }

        return this.aggregateMap;
    }

    @Override
    public void sync() {
        sync(null);
    }

    @Override
    public void sync(Messenger replyTo) {
        if (!AuthenticationHelper.isAuthenticated()) {
            CCLogger.verbose(TAG, "sync", String.format("----- Sync %s finished -----", TAG));
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        if (Event.getSelectedEvent() == null) {
            SyncTaskHelper.sendDoneMessage(this, replyTo);
            return;
        }

        try {
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest req = new NetworkQueue.CCJsonObjectRequest(Request.Method.GET,
                    getUserAggregateSyncUrl(), null, future, future);

            req.setShouldCache(false);
            // Volley starts with a 5000 ms socket timeout and allows up to 5 retries, growing the
            // timeout by the 1.25 multiplier. The future below still gives up after 25 seconds
            // whatever retries remain.
            req.setRetryPolicy(new DefaultRetryPolicy(5000, 5, 1.25f));
            NetworkQueue.getInstance().addToRequestQueue(req);

            JSONObject response = null;

            try {
                response = future.get(25, TimeUnit.SECONDS);
                if(response != null) {
                    // Throws JSONException when the response has no "aggregate" object, and
                    // InterruptedException when the interrupt flag is set. Either one skips the
                    // badge, the timestamp and the broadcast.
                    parseUserAggregate(response);

                    //Store the badge info from the aggregate json
                    parseUserBadge(response);

                    CCSyncTimeStampStore.getInstance().saveUserAggregateSyncTimeStamp();

                    broadcastUserAggregateSynced();
                }
            } catch (InterruptedException e) {
                CCLogger.error(TAG, "sync", "Interrupted while waiting for response.", e);
            } catch (JSONException e) {
                CCLogger.error(TAG, "sync", "Error parsing response - " + response, e);
            } catch (TimeoutException e) {
                CCLogger.error(TAG, "sync", "Timed out while waiting for response.", e);
            }
        } catch (ExecutionException e) {
            CCLogger.error(TAG, "sync", "Failed to execute request.", e);
        } finally {
            // Runs after success and after every caught failure, so the caller always learns this
            // task has finished.
            SyncTaskHelper.sendDoneMessage(this, replyTo);
        }
    }

    @Override
    public void interrupt() {
        this.interrupt.set(true);
    }

    /**
     * Skips all work, including the change-set reset and the commit, when every array in the
     * aggregate is empty. A bad array under one key is logged and the remaining keys are still
     * processed. If the interrupt flag is set, checkInterrupt throws before commitToDatabase runs,
     * so nothing from this response is saved. Deletions already made by findOrRemoveDuplicates are
     * not undone.
     */
    private void parseUserAggregate(JSONObject jsonResult) throws InterruptedException, JSONException {
        JSONObject aggregate = jsonResult.getJSONObject("aggregate");

        if (!isEmpty(aggregate)) {
            Iterator<String> embeddedTypeIterator = aggregate.keys();
            Set<SyncObject> objectsToSave = new HashSet<SyncObject>();
            Collection<SyncObject> objectsToDelete = null;
            resetChangedTableClasses();

            while (embeddedTypeIterator.hasNext()) {
                String embeddedTypePluralized = embeddedTypeIterator.next();

                try {
                    // The loop keeps only the last deleted_items array it sees, because
                    // objectsToDelete is reassigned rather than merged.
                    JSONArray resultRows = aggregate.getJSONArray(embeddedTypePluralized);

                    // DeletedItem instances shouldn't be stored
                    if (embeddedTypePluralized.equals("deleted_items"))
                        objectsToDelete = syncEmbeddedType(embeddedTypePluralized, resultRows);
                    else
                        objectsToSave.addAll(syncEmbeddedType(embeddedTypePluralized, resultRows));

                } catch(JSONException e) {
                    CCLogger.error(TAG, "parseUserAggregate", String.format("Error [jsonResult=%s]. Error for key= %s, message = %s", jsonResult, embeddedTypePluralized, e.getLocalizedMessage()), e);
                }

                checkInterrupt();
            }

            commitToDatabase(objectsToSave, objectsToDelete);
        }
    }

    /**
     * A LocalBroadcastManager intent reaches only receivers registered inside this app process.
     */
    private void broadcastUserAggregateSynced() {
        Intent intent = new Intent("com.pelnenix.userAggregateSynced");
        LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
    }

     /**
      * The whole response goes to the badge cache under the current user's ident and is saved at
      * once.
      */
     private void parseUserBadge(JSONObject response){
        MyBadgeCache helper = new MyBadgeCache();
        helper.add(User.getInstance().getIdent(), response).save();
    }

    private void addTableChanged(Class tableClass){
        getChangedTableClasses().add(tableClass);
    }

    /**
     * Returns false at the first non-empty array. For example, {"bookmarks": [], "ratings":
     * [{...}]} is not empty, while an object whose arrays are all empty, or that has no keys, is.
     */
    private boolean isEmpty(JSONObject aggregate) {
        Iterator<String> embeddedTypeIterator = aggregate.keys();

        while (embeddedTypeIterator.hasNext()) {
            String embeddedTypePluralized = embeddedTypeIterator.next();
            if (aggregate.optJSONArray(embeddedTypePluralized).length() > 0)
                return false;
        }

        return true;
    }

    private String singularNameForPluralType(String embeddedTypePluralized) {
        return getUserAggregateMapping().get(embeddedTypePluralized);
    }

    public void checkInterrupt() throws InterruptedException {
        if (this.interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Builds one SQL statement that takes, for each aggregate table, max(updated_at) over rows
     * marked updated_by = 'S', joins these with UNION, and takes the max of the results. For two
     * tables the statement is "select max(updated_at) as updated_at from (SELECT max(updated_at)
     * ... FROM bookmarks where updated_by = 'S' UNION SELECT ... FROM schedule_items ...)". A
     * missing row or an unparsable date falls back to new Date(0).
     */
    static void resetLastDownSyncDate() {
        DatabaseQueryHelper helper = StorageManager.getInstance().getDatabaseQueryHelper();
        final String[] aggregateTables = {
                "bookmarks",
                "schedule_items",
                "compass_items",
                "ratings",
                "deleted_items",
                "schedule_item_invitees"
        };

        String[] tableQueries = new String[aggregateTables.length];
        for (int i = 0; i < aggregateTables.length; i++) {
            tableQueries[i] = String.format("SELECT max(updated_at) as updated_at FROM %s where updated_by = 'S'", aggregateTables[i]);
        }
        String unionUpdatedAt = TextUtils.join(" UNION ", tableQueries);
        String query = "select max(updated_at) as updated_at from (" + unionUpdatedAt + ")";

        List<ContentValues> dateValues = helper.resultsForQuery(query);

        Date lastSyncDate = null;
        if (!dateValues.isEmpty()) {
            String rawDate = dateValues.get(0).getAsString("updated_at");
            lastSyncDate = DateUtility.stringToDate(rawDate);
        }

        if (lastSyncDate == null) {
            lastSyncDate = new Date(0);
        }

        UserAggregateSync.lastDownSync = lastSyncDate;
    }

    /**
     * Returns an empty set for an empty array. Deleted items are returned as deserialized, with no
     * duplicate check or filtering, so commitToDatabase can remove the local rows they name. For
     * other types, rows already stored unchanged yield nothing. Otherwise objects pass through
     * LastUpdatePredicate and are marked updatedBy "S", which makes resetLastDownSyncDate count
     * them in the next since value.
     */
    Collection<SyncObject> syncEmbeddedType(String embeddedType, JSONArray updatedRows) {
        Collection<SyncObject> objectsToSave;

        if (updatedRows.length() == 0) {
            objectsToSave = Collections.emptySet();
        } else {
            // A table name with no registered model class is read as CompassItem.
            Class<? extends SyncObject> clazz = EntityMetadata.modelClassForTableName(embeddedType, false);
            if (clazz == null) //default to CompassItems
                clazz = CompassItem.class;

            objectsToSave = syncModelType(clazz, updatedRows);

            if (!embeddedType.equals("deleted_items")) {
                //deletes stale duplicate objects, and checks whether every row is
                //already stored, in which case there is nothing to save for this type
                if (findOrRemoveDuplicates(embeddedType, updatedRows, clazz)) {
                    objectsToSave = Collections.emptySet();
                } else {
                    String singularName = singularNameForPluralType(embeddedType);

                    List<String> oids = oidsForResultSet(singularName, updatedRows);
                    LastUpdatePredicate predicate = new LastUpdatePredicate(clazz, oids);
                    objectsToSave = CollectionUtility.filter(objectsToSave, predicate);

                    for (SyncObject syncObject : objectsToSave) {
                        syncObject.setUpdatedBy("S");
                        syncObject.setLastSync(lastDownSync);
                        // Falling back to createdAt gives each saved row an updated_at, so the max
                        // query in resetLastDownSyncDate can see it.
                        if (syncObject.getUpdatedAt() == null)
                            syncObject.setUpdatedAt(syncObject.getCreatedAt());
                    }
                    // Only types that end up with objects to save are recorded for URI
                    // notification.
                    if (!objectsToSave.isEmpty())
                        addTableChanged(clazz);
                }
            }
        }

        return objectsToSave;
    }

    /**
     * Returns true only when every row counts as already stored unchanged. For example, 3 rows
     * with 2 unchanged gives 2 != 3 and returns false, so all rows go on to filtering. Rows that
     * are skipped or fail to parse are never counted, so they also force false. Stale local copies
     * are deleted right away, outside the transaction in commitToDatabase.
     */
    private boolean findOrRemoveDuplicates(String embeddedTypePluralized, JSONArray updatedRows, Class clazz) {
        boolean allInDatabase;

        if (updatedRows == null) {
            allInDatabase = false;
        } else {
            int inDatabase = 0;
            for (int i = 0; i < updatedRows.length(); i++) {
                try {
                    if (embeddedTypePluralized.equals("schedule_items")) {
                        String embeddedType = singularNameForPluralType(embeddedTypePluralized);
                        // get throws JSONException when activity_oid is absent. An explicit JSON
                        // null is caught by the next check and the row is skipped uncounted.
                        Object sessionOid = updatedRows.getJSONObject(i).getJSONObject(embeddedType).get("activity_oid");

                        if(JSONObject.NULL.equals(sessionOid))
                            continue;

                        ScheduleItem foundScheduleItem = MyScheduleHandler.findScheduleItemBySessionOid((String) sessionOid);
                        if(foundScheduleItem == null)
                            continue;

                        ScheduleItem item = AggregateDeserializer.fromJSON(ScheduleItem.class, updatedRows.getJSONObject(i));
                        if(item == null)
                            continue;

                        String oid = item.getOid();
                        // A local schedule item for the same session under a different oid is
                        // deleted. The incoming row is then not counted, so it will be saved.
                        if (!foundScheduleItem.getOid().equals(oid)) {
                            foundScheduleItem.delete();
                        } else if (foundScheduleItem.sameAs(item)) {
                            inDatabase++;
                        }
                    } else if(embeddedTypePluralized.equals("schedule_item_invitees")) {
                        String embeddedType = singularNameForPluralType(embeddedTypePluralized);
                        JSONObject inviteeRecordJSON = updatedRows.getJSONObject(i);
                        JSONObject inviteeJSON = inviteeRecordJSON.getJSONObject(embeddedType);

                        Object inviteeIdent = inviteeJSON.get("ident");
                        Object scheduleItemOid = inviteeJSON.get("schedule_item_oid");

                        // JSONObject.NULL is not a String, so rows with a null ident or
                        // schedule_item_oid are skipped and left uncounted.
                        if(inviteeIdent instanceof String && scheduleItemOid instanceof String){
                            List<ScheduleItemInvitee> invitees = ScheduleItemInvitee.findByCriteria(ScheduleItemInvitee.class,
                                    "schedule_item_oid = ? AND ident = ?",
                                    new String[]{(String) scheduleItemOid, (String) inviteeIdent});

                            for(ScheduleItemInvitee invitee : invitees) {
                                // Local invitees that share the schedule item and ident but have a
                                // different oid are deleted. One with the incoming oid is counted
                                // only if the incoming row has no changes against what is stored.
                                if(invitee == null || invitee.getOid().equals(inviteeJSON.get("oid"))){
                                    ScheduleItemInvitee deserialized =
                                            AggregateDeserializer.fromJSON(ScheduleItemInvitee.class, inviteeRecordJSON);
                                    if(deserialized != null && !deserialized.hasChanged()){
                                        inDatabase++;
                                    }
                                } else {
                                    invitee.delete();
                                }
                            }
                        }
                    } else {
                        SyncObject item = AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                        if (!item.hasChanged())
                            inDatabase++;
                    }
                } catch (JSONException e) {
                    CCLogger.error(TAG, "findOrRemoveDuplicates: failed to parse oid for index=" + i + " rows=" + updatedRows);
                }

            }

            allInDatabase = inDatabase == updatedRows.length();
        }

        return allInDatabase;
    }

    /**
     * Rows whose JSON object cannot be read are logged and left out, so the set can hold fewer
     * objects than there are rows.
     */
    Set<SyncObject> syncModelType(Class<? extends SyncObject> clazz, JSONArray updatedRows){

        Set<SyncObject> userObjects = new HashSet<SyncObject>();

        for (int i = 0; i < updatedRows.length(); i++) {
            try {
                SyncObject userObject = AggregateDeserializer.fromJSON(clazz, updatedRows.getJSONObject(i));
                userObjects.add(userObject);
            } catch (JSONException e) {
                CCLogger.error(TAG, "syncModelType", "failed to get JSONObject", e);
            }
        }

        return userObjects;
    }

    HashSet<Class> getChangedTableClasses(){
        if (changedTableClasses == null)
            changedTableClasses = new HashSet<Class>();

        return changedTableClasses;
    }

    void resetChangedTableClasses(){
        getChangedTableClasses().clear();
    }

    /**
     * Reads the oid inside each row's singular wrapper. A row that fails is logged and skipped, so
     * the list can be shorter than resultRows.
     */
    private List<String> oidsForResultSet(String embeddedType, JSONArray resultRows) {
        List<String> toReturn = new ArrayList<String>(resultRows.length());

        for (int i = 0; i < resultRows.length(); i++) {
            try {
                toReturn.add((String) resultRows.getJSONObject(i).getJSONObject(embeddedType).get("oid"));
            } catch (JSONException e) {
                CCLogger.error(TAG, "oidsForResultSet: failed to parse oid for index=" + i + " rows=" + resultRows);
            }
        }

        return toReturn;
    }

    /**
     * Saves run before deletions inside one EVENT-context transaction. A save that throws makes
     * the callback return false at once, skipping the remaining saves and all deletions. URI
     * notification for changed tables runs after the transaction whether or not it succeeded.
     * parseUserAggregate ignores the returned flag.
     */
    private boolean commitToDatabase(final Collection<SyncObject> objectsToSave, final Collection<SyncObject> objectsToDelete) {
        final Event event = Event.getSelectedEvent();

        boolean saveSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction() {
            @Override
            public boolean runWithDb(SQLiteDatabaseHolder db) {
                boolean success = true;
                if (objectsToSave != null && !objectsToSave.isEmpty()) {

                     for (SyncObject syncObject : objectsToSave) {
                         try{
                             syncObject.save();
                         } catch(Exception e) {
                             CCLogger.error(TAG, "run", "failed in commitToDatabase.  syncObject=" + syncObject, e);
                             return false;//exit transaction early on error.
                         }

                         // Between items SQLite may let other threads use the database if the
                         // transaction is contended, so a long sync does not starve them.
                         db.yieldIfContendedSafely();
                     }
                }

                if (objectsToDelete != null && !objectsToDelete.isEmpty()) {

                    Set<String> tablesWithDeletedItems = new HashSet<String>();
                    for (SyncObject downsyncObject : objectsToDelete) {
                        // The cast holds only because this collection comes from the deleted_items
                        // key, whose rows are deserialized with the class registered for that
                        // table.
                        DeletedItem delete = (DeletedItem) downsyncObject;
                        // Table names are gathered into a set so each affected table is notified
                        // once, after all deletions, and only when the event has an oid.
                        tablesWithDeletedItems.add(delete.getEntityTableName());
                        delete.deleteLocalItem();
                        db.yieldIfContendedSafely();
                    }

                    if(event != null && !TextUtils.isEmpty(event.getOid())) {
                        for(String entityTableName : tablesWithDeletedItems) {
                            EventContentProvider.notifyForTableDeletion(
                                    entityTableName,
                                    event.getOid(),
                                    ApplicationDelegate.getContext().getContentResolver());
                        }
                    }
                }

                return success;
            }
        });
        if(event != null) {
            notifyUriForTablesChanged(event);
        }
        return saveSuccess;
    }

    /**
     * ScheduleItem and ScheduleItemInvitee changes each notify their own entity URI, and either
     * one also notifies the my-schedule list. ScheduleItem or Bookmark changes notify the
     * activity-tracks list. Other changed classes trigger no list notification of their own.
     */
    private void notifyUriForTablesChanged(Event event){
        if(getChangedTableClasses() != null && !getChangedTableClasses().isEmpty()){
            ContentResolver resolver= ApplicationDelegate.getContext().getContentResolver();
            Uri uri = null;
            for(Class tableClass : getChangedTableClasses()){
                if(tableClass.equals(ScheduleItem.class)){
                    uri = EventContentProvider.buildEntityUri(event, "schedule-items").build();
                } else if (tableClass.equals(ScheduleItemInvitee.class)) {
                    uri = EventContentProvider.buildEntityUri(event, "schedule-item-invitees").build();
                }

                if(uri != null){
                    resolver.notifyChange(uri, null);
                }
            }

            if(getChangedTableClasses().contains(ScheduleItem.class) || getChangedTableClasses().contains(ScheduleItemInvitee.class)){
                uri = EventContentProvider.buildListUri(event, "my-schedule").build();
                resolver.notifyChange(uri, null);
            }
            
            if(getChangedTableClasses().contains(ScheduleItem.class) || getChangedTableClasses().contains(Bookmark.class)){
                resolver.notifyChange(EventContentProvider.buildListUri(event, "activity-tracks").build(), null);
            }
        }
    }
}
