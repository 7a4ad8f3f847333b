package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.text.TextUtils;

import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.eventguide.sync.AbstractSyncHelper;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.global.service.HubError;
import com.pelnenix.bearing.client.model.EventSetting;
import com.pelnenix.bearing.client.model.ObjectJSONSerializer;
import com.pelnenix.bearing.client.model.OpenedEvent;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.RestError;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.net.httpclient.CompassHttpClient;
import com.pelnenix.bearing.net.httpclient.CompassHttpResult;
import com.pelnenix.bearing.net.httpclient.HttpHeaders;
import com.pelnenix.net.response.Result;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.date.DateUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Down-sync client for the selected event. It asks the server for per-table row counts since the
 * last down-sync date, and when no counts come back it falls back to a full database download URL.
 */
public class DownSyncHelper extends AbstractSyncHelper {

    ////////////////////////////////////////////////
    // MEMBER VARIABLES
    ////////////////////////////////////////////////

    public static final String  TAG                      = DownSyncHelper.class.getSimpleName();
    /**
     * Loaded from the "lastDownSyncUTC" event setting. It may be null, and then no sync URL can be
     * built.
     */
    private             Date    lastDownSync;

    /*
     * Stores a list of SyncRowCount objects representing all possible data to sync. The total number of
     * records to sync is computed by totalSyncRowCount()
     */
    private                 List<SyncObject>              syncRowCounts         = new ArrayList<SyncObject>();

    /*
     * If we are beyond a certain row count that we are ready to attempt a big sync, this webUrl will
     * contain the database file for download
     */
    private String                          databaseDownloadUrl   = null;

    ////////////////////////////////////////////////
    // CONSTRUCTOR
    ////////////////////////////////////////////////

    public DownSyncHelper() {
        // The basis date must be loaded before any URL is built, because every sync URL is
        // relative to it.
        this.resetLastDownSyncDate();
    }

    ////////////////////////////////////////////////
    // GETTERS / SETTERS
    ////////////////////////////////////////////////

    public List<SyncObject> getSyncRowCounts() {
        return syncRowCounts;
    }


    public String getDatabaseDownloadUrl()
    {
        return databaseDownloadUrl;
    }

    /**
     * Parses the "date" response header.
     *
     * Returns the header date, or null if it is missing
     *
     * @param headers
     */
    protected Date getDateFromHeaders(HttpHeaders headers)
    {
        Date           suggestedSyncDate = null;
        String         dateString = null;

        if(headers != null) {
            for(String key : headers.keySet()) {
                // Header names are compared case-insensitively with Locale.US, so "Date" and
                // "DATE" both match. The first match wins.
                if("date".equals(key.toLowerCase(Locale.US))) {
                    dateString = headers.getFirst(key);
                    break;
                }
            }

            if(dateString != null) {
                // Any parsing failure in DateUtility shows up here as a null date. The caller then
                // leaves the last response date unchanged.
                suggestedSyncDate = DateUtility.stringToDate(dateString);
            }
        }

        return suggestedSyncDate;
    }

    /**
     * Fetch objects from V3 API and deserialize into ccObject.
     *
     * @param urlString
     * @return The deserialized object, or null
     */
    protected Object fetchObjectsFromUrl(String urlString) throws SyncException
    {
        Object          objectsFromServer   = null;
        JSONArray       objectsFromServerJSONArray = null;

        // An empty or null URL is logged and returns null rather than throwing. Callers treat null
        // as "nothing fetched".
        if(TextUtils.isEmpty(urlString)) {
            CCLogger.warn(TAG, "fetchObjectsFromUrl: ", "url null while attempting to fetch objects");
        } else {
            CompassHttpResult result = CompassHttpClient.getInstance().synchronousGet(urlString);

            Result resultObj = result.getResult();
            HubError error = result.getError();
            // A transport or hub error always throws. In that case the response date header is
            // never recorded.
            if (error != null) {
                CCLogger.warn(TAG, "fetchObjectsFromUrl: failed with error=" + error.getHubErrorMessage() + " statusCode=" + error.getStatusCode());
                throw new SyncException(result.getError());
            } else if (resultObj != null) {
                objectsFromServer = resultObj.getObject();
                if (objectsFromServer != null)
                {
                    // Only JSON arrays are passed to the sync logger. Single objects are
                    // deserialized without being logged.
                    if (JSONArray.class.isAssignableFrom(objectsFromServer.getClass()))
                    {
                        objectsFromServerJSONArray = (JSONArray) objectsFromServer;
                        SyncLogger syncLogger = SyncLogger.getSyncLogger();
                        if (syncLogger != null) {
                            syncLogger.logResponse(urlString, objectsFromServerJSONArray);
                        }
                    }
                    try {
                        objectsFromServer = ObjectJSONSerializer.deserializeJSONObject(objectsFromServer);
                    } catch (InstantiationException e) {
                        throw new SyncException(e);
                    } catch (IllegalAccessException e) {
                        throw new SyncException(e);
                    } catch (JSONException e) {
                        throw new SyncException(e);
                    }
                }
            }

            // The server's Date header is recorded even when the body was null. This ties the next
            // sync basis to server time rather than device time.
            Date suggestedSync = getDateFromHeaders(result.getHeaders());
            if(suggestedSync != null)
            {
                this.setLastResponseDate(suggestedSync);
            }
        }

        return objectsFromServer;
    }

    protected void resetLastDownSyncDate() {
        this.lastDownSync = this.fetchSyncEventSetting("lastDownSyncUTC");
    }

    /**
     * Gets the full database download URL.
     * @return the URL, or null if it could not be fetched
     */
    protected String fetchDatabaseDownloadUrl()
    {
        // A null class name with SyncRowCount builds the counts URL. This is the same URL
        // resetDownSyncRowCounts queries, read here as a JSONObject with a "full_database" key.
        String youngestSyncCountsUrlString = this.findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(null, SyncRowCount.class, this.lastDownSync);
        String fullDbUrl = null;

        try {
        Object initialObjects = this.fetchObjectsFromUrl(youngestSyncCountsUrlString);

            if (initialObjects != null && JSONObject.class.isAssignableFrom(initialObjects.getClass()))
            {
                JSONObject theObject = (JSONObject)initialObjects;
                fullDbUrl = theObject.getString("full_database");
            }
        } catch (Exception e) {
            SyncLogger.logError(TAG, "fetchDatabaseDownloadUrl", String.format("Problem fetching database download URL from %s, ", youngestSyncCountsUrlString), e);
        }

        return fullDbUrl;
    }

    /**
     * Find all tables that need updating and store the data available via:
     * getSyncRowCounts
     * AND, if no row counts are returned,
     * getDatabaseDownloadUrl
     */
    protected void resetDownSyncRowCounts() throws SyncException
    {
        // The basis date is reloaded first so that both the counts request and the full-database
        // fallback use the stored setting.
        this.resetLastDownSyncDate();
        this.syncRowCounts = null;
        this.databaseDownloadUrl = null;
        this.syncRowCounts = this.findRemoteNewAndUpdatedForTableSinceUTCDate(null, SyncRowCount.class, this.lastDownSync);

        //we're too far behind for a small download sync retrieve the database download URL details for a full sync
        if(this.syncRowCounts == null){
            this.databaseDownloadUrl = this.fetchDatabaseDownloadUrl();
        }
    }

    /**
     * @return Total total sync row count.
     */
    protected int totalSyncRowCount() {
        SyncRowCount   currentRow;

        // A null count list counts as zero rows. Entries that are not SyncRowCount are skipped.
        if (this.syncRowCounts == null)
        {
            return 0;
        }

        int toReturn = 0;
        for (SyncObject syncRowCount : syncRowCounts)
        {
            if (syncRowCount instanceof SyncRowCount)
            {
                currentRow = (SyncRowCount) syncRowCount;
                // intValue() truncates, so totals beyond the int range overflow silently.
                toReturn += currentRow.totalSyncCount().intValue();
            }
        }
        return toReturn;
    }

    /**
     * Builds the sync url for a table since a UTC date.
     *
     * @param className
     * @param referenceClass - Determine the type of urlPath built (Craft SyncRowCount url or DeletedItem url or default 3.0 url)
     * @param utcEffectiveDate
     * @return the url string or null if it could not be built.
     */
    protected static String findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(String className,
                                                                               Class<?> referenceClass,
                                                                               Date utcEffectiveDate)
    {
        String toReturn = null;

        //We always need a reference class and a UTCEffectiveDate
        if (referenceClass != null && utcEffectiveDate != null)
        {
            //Setup URI
            OpenedEvent openedEvent = new OpenedEvent();
            String urlBase = openedEvent.getSyncUrl();

            if (!TextUtils.isEmpty(urlBase)) {
                CompassUriBuilder urlBuilder = null;

                // The row-count URL ignores className and carries the current "schemaVersion"
                // setting, so a schema change shows up in the counts request.
                if (SyncRowCount.class.equals(referenceClass)) {
                    urlBuilder = new CompassUriBuilder(urlBase, utcEffectiveDate);
                    urlBuilder.appendQueryParameter("schema_version", (EventSetting.settingValueForName("schemaVersion")));
                } else if (DeletedItem.class.equals(referenceClass)) {
                    urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_DELETED, className, utcEffectiveDate);
                } else {
                    urlBuilder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_SYNC_NEW_UPDATED, className, utcEffectiveDate);
                }

                toReturn = urlBuilder.toString();
            }
        }
        return toReturn;
    }

    /**
     * Fetches new and updated items for a table since a UTC date.
     *
     * @param className
     * @param referenceClass - Determine the type of urlPath built (Craft SyncRowCount url or DeletedItem url or default 3.0 url)
     * @param utcEffectiveDate
     * @return the deserialized list, or null if no url could be built or no list was returned.
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String className,
                                                                                             Class<?> referenceClass,
                                                                                             Date utcEffectiveDate) throws SyncException
    {
        List<SyncObject> toReturn = null;
        String                 urlPath = findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(className,
                referenceClass,
                utcEffectiveDate);

        //Sanity Check
        if (null == urlPath)
        {
            SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "Failed to parse url for table name. " +
                    "Is sync supported for this table? table=" + className);
        }
        else
        {
            toReturn = findRemoteNewAndUpdatedForTableSinceUTCDate(urlPath, referenceClass);
        }

        return toReturn;
    }

    /**
     * Fetches new and updated items from the given url.
     *
     * @param urlPath
     * @param referenceClass Determine the type of urlPath built (Craft SyncRowCount url or DeletedItem url or default 3.0 url)
     *
     * @return the deserialized list, or null if no list was returned.
     */
    public List<SyncObject> findRemoteNewAndUpdatedForTableSinceUTCDate(String urlPath,
                                                         Class<?> referenceClass)  throws SyncException
    {
        List<SyncObject> objectsFromServerList = null;
        RestError      resultError             = null;

        Object objectsFromServerObj = this.fetchObjectsFromUrl(urlPath);

        if (null != objectsFromServerObj) {
            // A RestError body is rethrown as an unchecked RuntimeException, not SyncException, so
            // callers that catch only SyncException will not catch it.
            if (objectsFromServerObj instanceof RestError) {
                resultError = (RestError) objectsFromServerObj;

                SyncLogger.logError(TAG, "findRemoteNewAndUpdatedForTableSinceUTCDate", "RestError from server: " + resultError.toString());
                throw new RuntimeException("RestError from server: " + resultError.toString());
            } else if (objectsFromServerObj instanceof List) {

                // This is an unchecked cast. Elements are not verified to be SyncObject here;
                // totalSyncRowCount filters them by type later.
                objectsFromServerList = (List<SyncObject>) objectsFromServerObj;

                //For SyncObject classes return a copy of the fetched list
                if (SyncObject.class.isAssignableFrom(referenceClass)) {
                    List<SyncObject> listConverted = new ArrayList<SyncObject>(objectsFromServerList.size());
                    listConverted.addAll(objectsFromServerList);
                    objectsFromServerList = listConverted;
                }
            }
        }
            return objectsFromServerList;
    }

    public List<DeletedItem> fetchDeletedFor(SyncRowCount row) throws SyncException {
        // The per-row deletions URL is preferred. When it is absent, a table URL is built from the
        // last down-sync date.
        String urlToFetch = row.getDeletionsUrl();
        if(TextUtils.isEmpty(urlToFetch)) {
            urlToFetch = this.findRemoteNewAndUpdatedURLPathForTableSinceUTCDate(row.getTableName(), DeletedItem.class, this.lastDownSync);
        }

        List<DeletedItem> deletedFromServer = new ArrayList<DeletedItem>();
        Object fetchedObjects = fetchObjectsFromUrl(urlToFetch);

        // This never returns null. A non-list or null response gives an empty list, and stray
        // element types are logged and dropped.
        if(fetchedObjects instanceof List) {
            @SuppressWarnings("unchecked")
            List<Object> listOfObjects = (List<Object>) fetchedObjects;
            for(Object o : listOfObjects) {
                if(o instanceof DeletedItem) {
                    deletedFromServer.add((DeletedItem) o);
                } else {
                    CCLogger.warn(TAG, "fetchDeletedFor", "Object fetched from url = " + urlToFetch + " is not a deleted item - item = " + o);
                }
            }
        }

        return deletedFromServer;
    }
}
