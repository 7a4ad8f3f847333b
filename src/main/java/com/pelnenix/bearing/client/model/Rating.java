/*
 * Stores a user's integer rating of one entity, keyed by entity_table_name and entity_record_oid,
 * and uploads it. Incoming sync JSON is mapped through jsonToColumnMap, and
 * appendExtraDeserializedValues then forces the table name. Outgoing JSON from getSyncable drops
 * the timestamps, updated_by and the table name. postToHub sends the rating, and onSyncSuccess
 * takes the oid from the response and saves. save first deletes any other stored row for the same
 * entity that has a different oid, which keeps one rating per entity.
 */
package com.pelnenix.bearing.client.model;

import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateDeserializer;
import com.pelnenix.bearing.client.eventguide.sync.usersync.AggregateMappable;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.net.httpclient.HttpClientResultCallback;
import com.pelnenix.bearing.net.queue.CompassHubHandler;
import com.pelnenix.util.CCLogger;

import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores the users rating of a given entity within the system.
 */
@DatabaseTable(tableName = "ratings")
public class Rating extends SyncObject implements AggregateMappable, IUpSyncable {
    private static final String TAG = Rating.class.getSimpleName();

    // Mapping for sync.
    private static String[][] jsonToColumnMap = new String[][] {
    		{ "activity_oid",  "entity_record_oid" },
            { "value",  "rating" } };

    /**
     * Empty constructor
     */
    public Rating() {
    }

    @Override
    public LinkedHashMap<String, Class<?>> propertyNamesAndTypes() {
        LinkedHashMap<String, Class<?>> toReturn = super.propertyNamesAndTypes();
        toReturn.put("entity_table_name", String.class);
        toReturn.put("entity_record_oid", String.class);
        toReturn.put("rating", Integer.class);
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

    /**
     * Builds the V3 rating URL and passes this rating to a new CompassHubHandler's doCreate; the
     * result is reported through callback.
     */
    public void postToHub(HttpClientResultCallback callback) {
        CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_RATING_URL);
        String url = builder.toString();
        CompassHubHandler handler = new CompassHubHandler();
        handler.doCreate(url, this, callback);
    }

    /**
     * Creates an unsaved rating for the given entity with updated_by "C" and no rating value.
     * getSyncable removes updated_by from the uploaded JSON, so that mark stays local.
     */
    public static Rating createRatingWithTableNameAndEntityOid(String tableName, String entityRecordOid) {
        Rating newRating = new Rating();
        newRating.setEntityTableName(tableName);
        newRating.setEntityRecordOid(entityRecordOid);
        newRating.setUpdatedBy("C");

        return newRating;
    }

    /**
     * Returns the first stored rating for the table and oid pair, or null if none matches; save
     * uses it to find a duplicate.
     */
    public static Rating findRatingWithTableNameAndEntityOid(String entityTableName, String entityRecordOid) {
        Rating toSearch = findFirstByCriteria(
                Rating.class,
                "entity_table_name = ? and entity_record_oid = ?",
                entityTableName,
                entityRecordOid);

        return toSearch;

    }

    /**
     * Retrieves entity_table_name.
     *
     * @return The entity_table_name.
     */
    public String getEntityTableName() {
        return getAsString("entity_table_name");
    }

    /**
     * Sets entity_table_name.
     *
     * @param entityTableName
     *         The entity_table_name to set.
     */
    public void setEntityTableName(String entityTableName) {
        put("entity_table_name", entityTableName);

    }

    /**
     * Retrieves entity_record_oid.
     *
     * @return The entity_record_oid.
     */
    public String getEntityRecordOid() {
        return getAsString("entity_record_oid");
    }

    /**
     * Sets entity_record_oid.
     *
     * @param entityRecordOid
     *         The entity_record_oid to set.
     */
    public void setEntityRecordOid(String entityRecordOid) {
        put("entity_record_oid", entityRecordOid);
    }

    /**
     * Retrieves rating.
     *
     * @return The rating.
     */
    public int getRating() {
        return getAsIntPrimitive("rating");
    }

    /**
     * Sets rating.
     *
     * @param rating
     *         The rating to set.
     */
    public void setRating(Integer rating) {
        put("rating", rating);
    }

    /**
     * Returns the same two-pair table for every objectName: "activity_oid" is paired with
     * "entity_record_oid" and "value" with "rating".
     */
    @Override
    public String[][] getMappingFrom(String objectName) {
        return jsonToColumnMap;
    }

    @Override
    public void appendExtraDeserializedValues(JSONObject inJson, String objectName) {
        // Hard-coded: the rated table is always assumed to be sessions.
        setEntityTableName("activities");
    }

    /**
     * Serializes this rating under the "rating" key and prunes the nested object in place. If that
     * key is absent, prune receives null and does nothing.
     */
    @Override
    public JSONObject getSyncable() {
        JSONObject toReturn = AggregateDeserializer.toJSON(this, "rating");

        // Now we need to prune it.
        prune(toReturn.optJSONObject("rating"));

        return toReturn;
    }

    private void prune(JSONObject jsonObject) {
        if (jsonObject != null) {
            jsonObject.remove("updated_at");
            jsonObject.remove("updated_by");
            jsonObject.remove("created_at");
            jsonObject.remove("entity_table_name");
        }
    }

    /**
     * Reads the oid from response.rating.oid; getString throws JSONException when either key is
     * missing, which is logged and skips the save. A save failure is logged on its own. A response
     * that is not a JSONObject is ignored.
     */
    @Override
    public void onSyncSuccess(Object response) {
        if (response instanceof JSONObject) {
            try {
                String newOid = ((JSONObject)response).getJSONObject("rating").getString("oid");
                if (newOid != null) {
                    this.setOid(newOid);
                }
                try {
                    this.save();
                } catch (Exception e) {
                    CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
                }

            } catch (JSONException e) {
                CCLogger.error(TAG, "onSyncSuccess", String.format("Error [response=%s]. Error message = %s", response, e.getLocalizedMessage()), e);
            }

        }
    }

    /**
     * The stored row is deleted only when this rating has an oid that differs from the stored
     * row's. For example, if row "a" exists and this rating now carries "b", then "a" is removed
     * before "b" is saved. A rating with no oid yet deletes nothing.
     */
    @Override
    public long save() {
        // Ensure that there is only one rating per session entity
        Rating existingRating = findRatingWithTableNameAndEntityOid(getEntityTableName(), getEntityRecordOid());
        if ((existingRating != null) && (getOid() != null && !getOid().equals(existingRating.getOid()))) {
            existingRating.delete();
        }

        return super.save();
    }
}
