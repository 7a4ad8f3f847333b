/*
 * Runs an incremental down-sync of the event database. sync gives the calling thread a Looper and
 * a Handler, then syncWithStreamingAPI asks DownSyncHelper for either a full-database download
 * URL, which is handed off as a big-sync message, or per-table row counts. Each table with new or
 * updated rows gets a Volley request. Its response is posted through the Handler as message 1 and
 * is deserialized and saved by onResponseThreaded, which then applies that table's deletes. Tables
 * with only deletes are handled straight away. Each path marks the table's TableSyncStatus done or
 * failed and calls checkAndFinishSync, which finishes the whole sync once every table is done.
 */
package com.pelnenix.bearing.client.eventguide.sync.downsync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.debug.util.SyncLogger;
import com.pelnenix.bearing.client.model.PersonDeserializer;
import com.pelnenix.bearing.client.model.SessionDeserializer;
import com.pelnenix.bearing.client.model.StreamingJsonDeserializer;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.model.sync.DeletedItem;
import com.pelnenix.bearing.client.model.sync.SyncRowCount;
import com.pelnenix.bearing.client.util.db.DBTransaction;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class DatabaseSync
        implements ISyncTask
{
    private static final String TAG = DatabaseSync.class.getSimpleName();

    /**
     * The constructor adds one callback, which may be null; sendMessage skips null entries.
     */
    private List<ISyncTaskCallback> callbacks = new ArrayList<ISyncTaskCallback>();
    private long syncStartTime = 0L;
    /**
     * Reset at the start of every sync and filled only on the per-table path; finishedExecuting
     * reports it as the row-change count.
     */
    private int totalSyncRowCount = 0;
    private Handler handler;
    /**
     * Keyed by table name and built only on the per-table path. onResponseThreaded ignores
     * responses while it is null.
     */
    protected Map<String, TableSyncStatus> tables;
    private Messenger replyTo;
    private DownSyncHelper mHelper;
    /**
     * True from the start of sync until finishedExecuting runs.
     */
    private final AtomicBoolean syncing = new AtomicBoolean();
    /**
     * Unlike ContactSync this may stay null, so interrupt and checkInterrupt both test it.
     */
    private final AtomicBoolean interrupt;
    /**
     * Captured before any request is made, and stored as lastDownSyncUTC only when a per-table
     * sync finishes with no failed table.
     */
    private Date currentDownSyncBasisDate;

    public DatabaseSync(ISyncTaskCallback callback, AtomicBoolean interrupt)
    {
        addCallback(callback);
        this.interrupt = interrupt;
    }

    public Date getCurrentDownSyncBasisDate()
    {
        return currentDownSyncBasisDate;
    }

    /**
     * Finishes the sync with status 1 (failure). Interruptions are still written to the sync log
     * but not reported through CCLogger.error.
     */
    private void logSyncFailure(Exception syncError)
    {
        SyncLogger.logError(TAG, "logSyncFailure", "----- Sync failed! " + syncError.getClass().getName() + ": " + syncError.getMessage() + " -----", syncError);
        finishedExecuting(1);
        if (!(syncError instanceof InterruptedException)) {
            CCLogger.error(TAG, "logSyncFailure", "sync failed", syncError);
        }
    }

    @Override
    public void sync()
    {
        sync((Messenger) null);
    }

    @Override
    public void sync(Messenger replyTo)
    {
        CCLogger.verbose(TAG, "sync", "----- Sync Fetch Start -----");

        // Kept so finishedExecuting can send the done message to the same messenger.
        this.replyTo = replyTo;

        // The Handler below needs a Looper on this thread
        if (Looper.myLooper() == null) {
            // Looper.prepare throws if the thread already has a Looper, which is why this check is
            // needed.
            Looper.prepare();
        }

        // This Handler is bound to the current thread's Looper.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                // Only what == 1 is handled, which matches the messages built in
                // SyncStringListener.onResponse.
                if (msg.what == 1) {
                    StringResponseContainer container = (StringResponseContainer) msg.obj;
                    onResponseThreaded(container);
                }
            }
        };

        // These resets run before syncWithStreamingAPI so that the duration and row count cover
        // only this run.
        totalSyncRowCount = 0; // keeps track of total row count for logging
        syncing.set(true);
        syncStartTime = System.currentTimeMillis();
        SyncLogger logger = SyncLogger.getSyncLogger();
        if (logger != null) {
            logger.logStartTime(syncStartTime);
        }
        syncWithStreamingAPI();
    }

    @Override
    public void interrupt()
    {
        if (interrupt != null) {
            interrupt.set(true);
        }
    }

    /**
     * Attempts to sync the local device with the latest event.db from the Hub.
     */
    protected void syncWithStreamingAPI()
    {
        mHelper = new DownSyncHelper();

        // Reset the local DB row_count fields to 0 before syncing.
        try {
            // If the reset fails, the sync ends as a failure before any request or download is
            // started.
            mHelper.resetDownSyncRowCounts();
        } catch (SyncException e) {
            logSyncFailure(e);
            return;
        }

        // Kick off the download/response process
        String databaseDownloadUrl = mHelper.getDatabaseDownloadUrl();
        currentDownSyncBasisDate = mHelper.getLastResponseDate();

        // When a download URL exists, the whole database is handed off as a big sync and no
        // per-table work happens. Status 2 counts a big sync rather than a down-sync duration.
        if (databaseDownloadUrl != null) {
            SyncTaskHelper.sendBigSyncMessage(databaseDownloadUrl, this, replyTo);
            finishedExecuting(2);
        } else {
            totalSyncRowCount = mHelper.totalSyncRowCount();
            if (totalSyncRowCount == 0) {
                CCLogger.verbose(TAG, "sync", "No rows to sync.");
                // A zero row count finishes with status 0 without building the table map or
                // sending any request.
                finishedExecuting(0);
            } else {
                tables = new HashMap<String, TableSyncStatus>();
                List<SyncObject> rows = mHelper.getSyncRowCounts();
                List<SyncRowCount> syncRowCounts = new ArrayList<SyncRowCount>();
                for (SyncObject row : rows) {
                    if (row instanceof SyncRowCount) {
                        SyncRowCount syncRowCount = (SyncRowCount) row;
                        // Example: new 3, updated 0, deleted 2 gives needsUpdate = true and
                        // needsDelete = true. A row with every count at 0 gives two false flags,
                        // and isDone is true at once.
                        TableSyncStatus status = new TableSyncStatus((syncRowCount.getNewCount() + syncRowCount.getUpdatedCount()) > 0, syncRowCount.getDeletedCount() > 0);
                        tables.put(syncRowCount.getTableName(), status);
                        syncRowCounts.add(syncRowCount);
                    }
                }

                // every table is registered before any request can finish the sync
                for (SyncRowCount syncRowCount : syncRowCounts) {
                    TableSyncStatus status = tables.get(syncRowCount.getTableName());
                    if (status == null) {
                        continue;
                    }
                    // A table that needs updates gets its deletes after its update response
                    // arrives. A delete-only table is handled now and synchronously. A table
                    // needing neither gets no request and already counts as done.
                    if (status.needsUpdate) {
                        requestNewAndUpdated(syncRowCount);
                    } else if (status.needsDelete) {
                        requestDeletes(syncRowCount);
                    }
                }
            }
        }
    }

    /**
     *
     * @return true if there are no more tables to check, false if still waiting on requests
     */
    protected boolean checkAndFinishSync() throws InterruptedException
    {
        // The method returns false while any table is unfinished, and true otherwise. With an
        // empty map it returns true without calling anything.
        boolean result = true;

        if (!tables.isEmpty()) {
            // An interrupt throws before the scan, which leaves the sync unfinished. Each caller
            // catches the exception and only logs or ignores it.
            checkInterrupt();
            for (String table : tables.keySet()) {
                TableSyncStatus status = tables.get(table);
                // Whichever callback completes the last table is the one that gets past this loop
                // and finishes the sync.
                if (status == null || !status.isDone()) {
                    return false;
                }
            }

            List<String> updatedTables = new ArrayList<String>();
            boolean didError = false;

            // Example: table A succeeded with changes and table B errored. didError becomes true,
            // A alone is sent to the callbacks, and lastDownSyncUTC is not saved.
            for (String table : tables.keySet()) {
                TableSyncStatus status = tables.get(table);
                if (status == null || status.didError()) {
                    didError = true;
                }

                if (status != null && !status.didError() && status.hasChanged()) {
                    updatedTables.add(table);
                }
            }

            if (!updatedTables.isEmpty()) {
                sendMessage(updatedTables);
            }

            // if there were no errors, then save the "lastDownSyncUTC" event setting,
            // which is the response date that was used as the basis date for down sync.
            if (!didError) {
                DownSyncHelper.persistSyncEventSetting("lastDownSyncUTC", currentDownSyncBasisDate);
            }

            // Completion is reported with status 0 whether or not a table errored.
            finishedExecuting(0);
        }

        return result;
    }

    /**
     * Tracks one table's planned work (updates and/or deletes) and how far it has got. A table is
     * done once every planned part has synced or any part has failed.
     */
    static class TableSyncStatus
    {
        private final boolean needsDelete;
        private final boolean needsUpdate;
        boolean hasSyncedUpdates;
        boolean hasSyncedDeletes;
        private boolean didError;

        public TableSyncStatus(boolean needsUpdate, boolean needsDelete)
        {
            this.needsDelete = needsDelete;
            this.needsUpdate = needsUpdate;
        }

        public boolean isDone()
        {
            // Example: needsUpdate true, needsDelete true and hasSyncedUpdates true gives false
            // until hasSyncedDeletes is set or didError becomes true.
            return didError || ((!needsDelete || hasSyncedDeletes) && (!needsUpdate || hasSyncedUpdates));
        }

        public boolean hasChanged()
        {
            // This reflects planned work, not success; checkAndFinishSync leaves out errored
            // tables on its own.
            return needsUpdate || needsDelete;
        }

        public boolean didError()
        {
            return didError;
        }

        public void setDidError(boolean didError)
        {
            this.didError = didError;
        }
    }


    /**
     * Request a list of records from the Compass Hub and process them.
     *
     * @param row the server table row
     */
    private void requestNewAndUpdated(final SyncRowCount row)
    {
        // A table with no new or updated rows sends no request.
        if ((row.getUpdatedCount() + row.getNewCount()) == 0) {
            return;
        }

        // This is what we do with the download data
        SyncStringListener listener = new SyncStringListener(row);

        // This is what we do on error from the download
        Response.ErrorListener errorListener = new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // A failed request marks the table errored, which also makes it count as done, so
                // the sync can still finish.
                TableSyncStatus status = tables.get(row.getTableName());
                if (status != null) {
                    status.setDidError(true);
                }

                // networkResponse is null when no HTTP response came back, for example on a
                // timeout, so the status is shown as "unknown" and the error message is logged
                // instead of the body.
                SyncLogger.logError(TAG, "requestNewAndUpdated: onErrorResponse", String.format("Failed to request new and updated for table = %s - statusCode=%s, message=%s", row.getTableName(), error.networkResponse != null ? Integer.toString(error.networkResponse.statusCode) : "unknown", error.networkResponse != null ? new String(error.networkResponse.data) : error.getMessage()));

                try {
                    checkAndFinishSync();
                } catch (InterruptedException e) {
                    CCLogger.warn(TAG, "requestNewAndUpdated: onErrorResponse", "Check and finish sync was interrupted while requesting new and updated.");
                }
            }
        };

        // Finally we create the Volley request and kick it off
        StringRequest request = new NetworkQueue.CCStringRequest(row.getChangesUrl(), listener, errorListener);
        // Each attempt has a 30-second timeout and uses Volley's default retry count and backoff
        // multiplier.
        RetryPolicy retryPolicy = new DefaultRetryPolicy(30000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        request.setRetryPolicy(retryPolicy);
        NetworkQueue.getInstance().addToRequestQueue(request);
    }

    private void requestDeletes(SyncRowCount syncRowCount)
    {
        // Nothing happens for a table with no deletes, including no checkAndFinishSync call.
        if (syncRowCount.getDeletedCount() >= 1) {
            try {
                // The deleted ids are fetched first; any SyncException lands in the catch below
                // and marks the table errored.
                final List<DeletedItem> deletesForTable = mHelper.fetchDeletedFor(syncRowCount);
                boolean saveSuccess = StorageManager.getInstance().getDatabaseQueryHelper().executeInTransaction(DBContext.DBContextType.EVENT, new DBTransaction()
                {
                    @Override
                    public boolean runWithDb(SQLiteDatabaseHolder db)
                    {
                        // Each item is deleted locally inside the one transaction, and the
                        // database may yield between items.
                        for (DeletedItem deletedItem : deletesForTable) {
                            deletedItem.deleteLocalItem();
                            db.yieldIfContendedSafely();
                        }
                        return true;
                    }
                });

                // The transaction result decides the outcome: success marks the deletes synced,
                // failure marks the table errored. Either way the finish check runs.
                if (saveSuccess) {
                    TableSyncStatus status = tables.get(syncRowCount.getTableName());
                    if (status != null) {
                        status.hasSyncedDeletes = true;
                    }
                    try {
                        checkAndFinishSync();
                    } catch (InterruptedException e) {
                        CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
                    }
                } else {
                    TableSyncStatus status = tables.get(syncRowCount.getTableName());
                    if (status != null) {
                        status.setDidError(true);
                    }
                    try {
                        checkAndFinishSync();
                    } catch (InterruptedException e) {
                        CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
                    }
                }

            } catch (SyncException e) {
                TableSyncStatus status = tables.get(syncRowCount.getTableName());
                if (status != null) {
                    status.setDidError(true);
                }

                if (e instanceof SyncException) {
                    SyncLogger.logError(TAG, "requestDeletes", "Failed to delete rows for table = " + syncRowCount.getTableName(), e);
                }

                try {
                    checkAndFinishSync();
                } catch (InterruptedException e1) {
                    CCLogger.warn(TAG, "requestDeletes", "Check and finish sync was interrupted while requesting deletes.");
                }

            }
        }
    }

    private void addCallback(ISyncTaskCallback callback)
    {
        callbacks.add(callback);
    }

    /**
     * Synchronized on this object, so callbacks run one message at a time.
     */
    private synchronized void sendMessage(Object message)
    {
        for (ISyncTaskCallback callback : callbacks) {
            if (callback != null) {
                callback.sendMessage(message);
            }
        }
    }

    public void checkInterrupt() throws InterruptedException
    {
        if (interrupt != null && interrupt.get()) {
            throw new InterruptedException();
        }
    }

    /**
     * Status codes used by callers: 0 means finished, including when there is nothing to sync; 1
     * means failure; 2 means handed off as a big sync.
     */
    private void finishedExecuting(int status)
    {
        long syncEndTime = System.currentTimeMillis();

        SyncLogger logger = SyncLogger.getSyncLogger();
        if (logger != null) {
            logger.logEndTime(syncEndTime);
        }

        syncing.set(false);

        long duration = syncEndTime - syncStartTime;

        // Status 2 only increments the big-sync count. Every other status logs the duration and
        // row count, and status 1 also increments the failure count.
        switch (status) {
            case 2:
                AnalyticsEngine.incrementBigSyncCount();
                break;
            default:
                AnalyticsEngine.logDownSyncDuration(duration);
                AnalyticsEngine.logSyncRowChanges(totalSyncRowCount);
                if (status == 1) {
                    AnalyticsEngine.incrementDownSyncFailureCount();
                }
                break;
        }

        // The done message is sent for every status.
        SyncTaskHelper.sendDoneMessage(this, replyTo);

        CCLogger.verbose(TAG, "sync", String.format("----- Sync Finished (%s) -----", duration));
    }

    protected void onResponseThreaded(StringResponseContainer container)
    {
        if (tables != null) {
            try {
                // The response is deserialized and saved by the deserializer chosen for this
                // table. On failure the table is marked errored and no deletes run for it.
                container.streamingJsonDeserializer.deserializeAndSaveObjects(container.response);
            } catch (SyncException | DatabaseException e) {
                SyncLogger.logError(TAG, "onResponseThreaded", "Error saving response for table " + container.syncRowCount.getTableName(), e);

                TableSyncStatus status = tables.get(container.syncRowCount.getTableName());
                if (status != null) {
                    status.setDidError(true);
                }

                try {
                    checkAndFinishSync();
                } catch (InterruptedException e1) {
                    // intentionally unused
                }
                return;
            }

            TableSyncStatus status = tables.get(container.syncRowCount.getTableName());
            if (status != null) {
                status.hasSyncedUpdates = true;
            }

            // requestDeletes calls checkAndFinishSync itself when the table has deletes. The check
            // is therefore repeated below only when the deleted count is below 1, so it is not run
            // twice.
            requestDeletes(container.syncRowCount);

            try {
                if (container.syncRowCount.getDeletedCount() < 1) {
                    checkAndFinishSync();
                }
            } catch (InterruptedException e) {
                CCLogger.warn(TAG, "onResponseThreaded", "Check and finish sync was interrupted for response = " + container.response);
            }
        }
    }

    /**
     * Carries one table's response text, deserializer and row count from the Volley listener to
     * the Handler.
     */
    protected static class StringResponseContainer
    {
        String response;
        StreamingJsonDeserializer streamingJsonDeserializer;
        SyncRowCount syncRowCount;
    }


    private class SyncStringListener
            implements Response.Listener<String>
    {
        private StringResponseContainer container;

        public SyncStringListener(SyncRowCount syncRowCount)
        {
            container = new StringResponseContainer();

            String syncingTable = syncRowCount.getTableName();
            // "people" and "activities" get their own deserializers; every other table uses the
            // generic one keyed by table name.
            if (syncingTable != null && syncingTable.equals("people")) {
                container.streamingJsonDeserializer = new PersonDeserializer();
            } else if (syncingTable != null && syncingTable.equals("activities")) {
                container.streamingJsonDeserializer = new SessionDeserializer();
            } else {
                container.streamingJsonDeserializer = new StreamingJsonDeserializer(syncingTable);
            }
            container.syncRowCount = syncRowCount;
        }

        @Override
        public void onResponse(String response)
        {
            SyncLogger logger = SyncLogger.getSyncLogger();
            if (logger != null) {
                // Only bodies that look like a JSON array are parsed for the sync log. The message
                // below is dispatched whatever the logger decides.
                if (response != null && response.startsWith("[") && response.endsWith("]")) {
                    try {
                        logger.logResponse(container.syncRowCount.getChangesUrl(), JSONArrayInstrumentation.init(response));
                    } catch (JSONException e) {
                        CCLogger.warn(TAG, "onResponse", "Could not log sync response - " + e.getMessage());
                    }
                } else {
                    SyncLogger.logError(TAG, "onResponse", "Unexpected response = " + response);
                }
            }

            // Each listener serves one request, so its single container can simply take the
            // response before being posted as message 1.
            Message msg = Message.obtain(); // Obtains a Message from the global pool
            msg.what = 1;
            container.response = response;
            msg.obj = container;                   // Put the response container into the "obj" field.
            handler.sendMessage(msg);
        }
    }
}
