/*
 * Downloads, unpacks and records one event's data on a blocking thread, and reports progress
 * through local broadcasts and an optional callback. prepareEvent drives the flow. It waits for
 * app startup, fetches the event record with syncEvent and, for an event not yet downloaded,
 * fetches the asset, theme, icon pack and database archives, unzips them and rewrites the Event
 * row, then runs the inherited migration. Each archive is written to an in-progress path and moved
 * to its completed path by processDidComplete, since this task is set as each downloader's
 * delegate. currentStage turns per-stage percentages into overall progress, and one AtomicBoolean
 * shared with every downloader carries cancel and pause.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.accounts.NetworkErrorException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.android.volley.toolbox.RequestFuture;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.eventdirectory.event.cache.EventCache;
import com.pelnenix.bearing.client.eventdirectory.event.manager.EventRegistration;
import com.pelnenix.bearing.client.global.service.CompassUriBuilder;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.notifications.NotificationSyncHelper;
import com.pelnenix.bearing.client.startup.StartupService;
import com.pelnenix.bearing.client.util.db.DBContext;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.bearing.net.NetworkAvailabilityCheck;
import com.pelnenix.bearing.net.httpclient.NetworkQueue;
import com.pelnenix.exception.DownloadException;
import com.pelnenix.net.ILongRunningProcessDelegate;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.CCLogger;
import com.google.common.net.MediaType;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is run to download and unpack all the necessary data for a bearing event.
 * <p>
 * Sync → Download database, event theme files, icon pack files → Move downloads to right spot → Inflate event zip files
 */

public class EventDownloadTask extends EventMigrationTask implements ILongRunningProcessDelegate, Runnable {

    private final static String TAG = EventDownloadTask.class.getSimpleName();

    /**
     * Passed through unchanged to the callback's completion and failure methods.
     */
    final boolean isUserInitiated;
    /**
     * Starts as the request's JSON, which may be null, and is replaced by the synced record's JSON
     * in prepareEvent. Later steps add or remove the flag, progress and is_downloaded keys on it,
     * and it is the payload of every broadcast.
     */
    private JSONObject eventJSON;

    /**
     * Holds the receiver only while executeAppStartupTask waits on startup, so
     * unregisterLocalBroadcastReceiver knows what to remove; null otherwise.
     */
    private BroadcastReceiver receiver;

    /**
     * May be null; every use checks for that first.
     */
    final EventDownloadCallback callback;
    /**
     * Set by cancel and pause and never cleared. generateDownloader hands the same instance to
     * each LargeFileDownloader, so one flag governs both the task's own checks and the
     * downloaders.
     */
    private final AtomicBoolean cancel;

    /* Event download lifecycle broadcast events go from start, to update, and to either complete or error. */
    final int taskType = 1;

    /**
     * Selects which stage's range processDidUpdateToPercentComplete maps into; while it is null,
     * progress updates are ignored. Each step sets it before doing its work.
     */
    private IModuleStage currentStage;
    /**
     * Optional; when non-empty, syncEvent fetches from this URL instead of building one from the
     * oid.
     */
    private String eventSyncUrl;
    /**
     * Assigned only by processDidError during the DownloadDatabase stage. downloadEvent treats a
     * non-null value as a failed download, and onTaskFailed uses its type to choose between
     * pausing and discarding.
     */
    private Exception exception;
    /**
     * Last overall percentage broadcast; it starts at 0, so an update that maps to 0 sends nothing
     * on a new task.
     */
    int previousPercentOfTotal;

    /**
     * Enum to track the stages of an event removal
     */
    public enum RemoveStage implements IModuleStage {
        /**
         * All removal work falls in RemoveAssets, which spans the whole 0 to 100 range; the other
         * two stages are fixed points.
         */
        Initialize(0, 0),
        RemoveAssets(0, 100),
        Finished(100, 100);
        private final int startPercent;
        private final int endPercent;
        RemoveStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int percentOfPart) {
            // For RemoveAssets (0, 100) an input of 40 stays 40; Initialize and Finished have a
            // zero range and always return their start value.
            int range = endPercent - startPercent;
            float partialPercentage = percentOfPart * (range / 100f);
            return Math.round(partialPercentage) + startPercent;
        }
    }

    /**
     * Enum to track stages of an event creation.
     */
    public enum CreateStage implements IModuleStage {
        /**
         * The ranges are contiguous and cover 0 to 100 together, so overall progress rises
         * steadily when the stages are entered in this order and each reports 0 to 100.
         */
        Initialize(0, 0),
        DownloadAssets(0, 20),
        DownloadEventThemes(20, 30),
        DownloadIconPacks(30, 40),
        DownloadDatabase(40, 60),
        UnpackAssets(60, 75),
        UnpackEventThemes(75, 80),
        UnpackIconPacks(80, 85),
        UnpackDatabase(85, 95),
        WriteEventRecord(95, 100),
        Finished(100, 100);
        private final int startPercent;
        private final int endPercent;
        CreateStage(int startPercent, int endPercent) {
            this.startPercent = startPercent;
            this.endPercent = endPercent;
        }

        @Override
        public int percentOfTotal(int percentOfPart) {
            // Example: DownloadDatabase (40, 60) with percentOfPart 50 gives a range of 20, then
            // 50 * 0.2 = 10.0, rounded to 10, plus 40 = 50. Dividing by 100f keeps ranges under
            // 100 from truncating to zero, as integer division would.
            int range = endPercent - startPercent;
            float partialPercentage = percentOfPart * (range / 100f);
            return Math.round(partialPercentage) + startPercent;
        }
    }

    /**
     * Interface for classes that want to track generalized progress.
     * The implementation of these aren't specific to a task, but feel free to reuse these!
     */
    public interface IModuleStage {
        /**
         * Converts a percentage within one stage into a percentage of the whole operation.
         */
        int percentOfTotal(int percentOfPart);
    }

    /**
     * The constructor.
     *
     * @param task     Details for the download task (eventOid)
     * @param callback Callback that the task can use to send messages on successes/failures
     */
    public EventDownloadTask(EventDownloadRequest task, EventDownloadCallback callback) {
        // eventOid, which this class reads throughout but does not declare, is handed to the
        // superclass here.
        super(task.getEventOid());

        // Each task gets its own flag, so cancelling one task does not affect another.
        cancel = new AtomicBoolean(false);
        currentStage = null;
        this.isUserInitiated = task.isUserInitiated();
        this.callback = callback;
        this.eventJSON = task.getEventJSON();
        this.eventSyncUrl = task.getDirectoryInfoUrl();
    }

    /**
     * The boolean from prepareEvent is dropped here, so a task run this way reports its outcome
     * only through the callback and broadcasts.
     */
    @Override
    public void run() {
        prepareEvent();
    }

    /**
     * Perform the complete flow of setting up an event. This blocks the thread.
     */
    protected boolean prepareEvent() {

        //Don't start download if network is offline
        if (!NetworkAvailabilityCheck.isOnline()) {
            // Fails before any state changes; onTaskFailed's offline branch sends only a network
            // error broadcast.
            onTaskFailed();
            return false;
        }

        // Set before the startup wait so progress reporting has a stage; Initialize maps every
        // update to 0.
        currentStage = CreateStage.Initialize;

        //Block until the startup task has finished
        if (!executeAppStartupTask()) {
            // Reached when the startup broadcast did not arrive within three minutes or the wait
            // was interrupted.
            onTaskFailed();
            return false;
        }

        boolean previewDownload = false;
        boolean result = false;

        // Unpublished events are fetched as previews
        if (eventJSON != null && !eventJSON.optBoolean("published", true)) {
            // optBoolean defaults to true, so a missing published key means a normal download and
            // only an explicit false asks for a preview. The preview only affects the URL when no
            // eventSyncUrl was given.
            previewDownload = true;
        }

        //Obtain the event the directory info object
        Event directoryInfo = syncEvent(eventOid, previewDownload, 1, eventSyncUrl);
        if (directoryInfo == null) {
            onTaskFailed();
            return result;
        }

        // The synced record is saved and its JSON replaces eventJSON, so every later step and
        // broadcast uses server data rather than the request's.
        directoryInfo.save();
        eventJSON = directoryInfo.toJSON();

        // A cancel or pause during the sync returns here silently, because cancel and pause make
        // their own cache updates.
        if (cancel.get()) {
            // don't send update or error messages
            return result;
        }

        //Setup the caching to save current progress
        try {
            // Marks the event as downloading both in the JSON and in the cache; a JSONException is
            // only logged and the download goes on.
            eventJSON.put("flag", "downloading");
            EventCache.getInstance().addEventToCache(eventJSON, "downloading");
        } catch (JSONException e) {
            CCLogger.error(TAG, "prepareEvent", "Preparing event JSON failed due to JSONException", e);
        }

        // Sends a start broadcast, then an update at 0. With stage Initialize and
        // previousPercentOfTotal at 0 the update maps to 0 and sends nothing.
        processDidBeginTask(this);
        processDidUpdateToPercentComplete(0);

        boolean success = false;
        // An event already marked downloaded skips the download, unpack and record rewrite but
        // still runs migration. Each later step runs only if the one before it succeeded, and
        // cancellation is checked again after downloading.
        if (!eventJSON.optBoolean("is_downloaded")) {
            if (downloadEvent(eventJSON) && !cancel.get()) {
                if (inflateEvent()) {
                    success = writeEventInfoToDatabase();
                }
            }
        } else {
            success = true;
        }

        if (success) {
            // Only a SUCCESS migration status makes the task succeed; the Finished stage then maps
            // the update to 100.
            if (migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS) {
                result = true;

                currentStage = CreateStage.Finished;
                processDidUpdateToPercentComplete(100);
            }
        }

        // After a cancel or pause, nothing more is sent and temp files are not touched here.
        // cancel cleans up on its own, while pause leaves the files in place.
        if (!cancel.get()) {
            cleanupTempDirectory();
            if (result) {
                onTaskCompleted();
            } else {
                onTaskFailed();
            }
        }

        return result;
    }

    private void onTaskCompleted() {
        // Registers notifications, then marks the JSON downloaded and drops its flag so the
        // completion payload shows the final state. It clears the cache entry before notifying the
        // callback and listeners.
        NotificationSyncHelper.registerForEventNotifications(eventOid);

        try {
            eventJSON.put("is_downloaded", true);
        } catch (JSONException e) {
            CCLogger.warn(TAG, "processDidComplete: failed to mark event as downloaded.  e=" + e.getMessage());
        }

        eventJSON.remove("flag");
        EventCache.getInstance().removeEventFromCache(eventOid);

        if (callback != null) {
            callback.onDownloadCompleted(1, 0, eventOid, null, isUserInitiated);
        }

        // A progress of -1 means the completion broadcast carries no progress extra, and broadcast
        // logs a warning for it.
        broadcast(DownloadReceiver.getCompleteAction("event"), -1, eventJSON);
    }

    private void onTaskFailed() {

        // Handle No Network Connection
        if (!NetworkAvailabilityCheck.isOnline()) {
            // Offline failures return right after this broadcast with progress 0, leaving the
            // cache entry, flag and callback untouched.
            broadcast(DownloadReceiver.getErrorAction("event"), 0, eventJSON, new NetworkErrorException());
            return;
        }

        // Every download task has an associated JSON object file. We parse the object to update Download Manager for
        // failed downloads and for resuming download with the saved progress.
        int currentProgress = 0;
        // eventJSON is null only when the request carried none and no sync replaced it; then only
        // the broadcast below is sent.
        if (eventJSON != null) {
            eventJSON.remove("flag");

            // A missing progress key yields -1, which broadcast treats as no progress value.
            currentProgress = eventJSON.optInt("progress", -1);
            // Only a DownloadException recorded during the database download counts as resumable,
            // and the event is cached as pausedDownload with its progress. Any other exception, or
            // none, removes the cache entry.
            if (exception instanceof DownloadException) {
                // On a download error, set the paused flag in the cache so the user can resume the download
                try {
                    eventJSON.put("flag", "pausedDownload");
                    eventJSON.put("progress", currentProgress);
                    EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
                } catch (JSONException jsonException) {
                    CCLogger.warn(TAG, "onTaskFailed", String.format("Error setting paused flag. EventDownloadTask: = %s, exception = %s.", eventOid, exception));
                }
            } else {
                // Not paused, but an Error occurred, so we honor the error and move on without saving the data
                EventCache.getInstance().removeEventFromCache(eventOid);
            }

            if (callback != null) {
                callback.onDownloadFailed(1, 5, eventOid, exception, isUserInitiated);
            }
        }

        broadcast(DownloadReceiver.getErrorAction("event"), currentProgress, eventJSON, exception);
    }

    /**
     * Sets the shared flag so the downloaders and prepareEvent see it, and drops the cache entry.
     * It clears the stored Event's downloaded mark so the event no longer counts as installed,
     * then deletes temp files. It can run on another thread while prepareEvent is working, and the
     * atomic flag makes the change visible there.
     */
    public void cancel() {
        cancel.set(true);

        EventCache.getInstance().removeEventFromCache(eventOid);

        final Event eventObj = Event.findFirstByOid(Event.class,eventOid);

        if(eventObj != null && eventObj.isDownloaded()) {
            eventObj.setIsDownloaded(false);
            eventObj.save();
        }

        cleanupTempDirectory();
    }

    /**
     * Uses the same flag as cancel, so prepareEvent and the downloaders stop the same way. It
     * records the event as pausedDownload in the cache and leaves files and the Event row alone.
     * If eventJSON is still null, the cache is not touched.
     */
    public void pause() {
        cancel.set(true);

        if (eventJSON != null)
            try {
                eventJSON.put("flag", "pausedDownload");
                EventCache.getInstance().addEventToCache(eventJSON, "pausedDownload");
            } catch (JSONException e) {

            }
    }

    /**
     * @return Whether or not the download succeeded
     */
    private boolean downloadEvent(JSONObject eventJSON) {
        // Runs the four downloads in a fixed order, checking the flag before each and advancing
        // currentStage after each call returns, so the next download's progress maps to the right
        // range. The parameter shadows the eventJSON field. A missing asset, theme or icon URL
        // only skips that archive. The result is true only when the task was not cancelled and no
        // database download error was recorded, and only then is the event registered.
        boolean downloadSucceeded = false;
        currentStage = CreateStage.DownloadAssets;
        if (!cancel.get()) {
            downloadEventAssets(eventOid, EventRelatedPathHelper.getAssetDownloadUrl(eventJSON));
            currentStage = CreateStage.DownloadEventThemes;
            if (!cancel.get()) {
                downloadEventThemes(eventOid, EventRelatedPathHelper.getAllEventThemesDownloadUrl(eventJSON));
                currentStage = CreateStage.DownloadIconPacks;
                if (!cancel.get()) {
                    downloadIconPacks(eventOid, EventRelatedPathHelper.getAllIconPacksDownloadUrl(eventJSON));
                    currentStage = CreateStage.DownloadDatabase;
                    if (!cancel.get()) {
                        downloadEventDatabase(eventJSON, eventJSON.optString("database_url"));
                        if(!cancel.get()) {
                            if(exception == null) {
                                EventRegistration eventReg = new EventRegistration(eventOid);
                                eventReg.register();

                                downloadSucceeded = true;
                            }
                        }
                    }
                }
            }
        }
        return downloadSucceeded;
    }

    /**
     * Download the event database unless the event is already downloaded
     */
    private void downloadEventDatabase(JSONObject eventJSON, String remoteUrl) {
        // Skipped when the JSON already says downloaded; the oid comes from the JSON's oid key
        // rather than the field.
        LargeFileDownloader theDownloader = null;
        if (!eventJSON.optBoolean("is_downloaded")) {
            String eventOid = eventJSON.optString("oid");

            File dest = new File(EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid));
            // An archive already at the completed temp path from an earlier run is reused instead
            // of downloaded again. New downloads go to a separate in-progress path, and
            // processDidComplete moves them here.
            if (!dest.exists()) {
                String pathWhileDownloading = EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid);
                theDownloader = generateDownloader(remoteUrl, pathWhileDownloading);
                if (theDownloader != null) {
                    theDownloader.setDelegate(this);
                    theDownloader.downloadFile();
                } else {
                    // A missing URL or path is only logged; it does not set exception, so
                    // downloadEvent can still report success.
                    CCLogger.error(TAG, "downloadEvent: cannot download event without database remoteUrl.  eventOid=" + eventOid);
                }
            }
        }
    }

    /**
     * Download the assets for the given url
     *
     * @param assetsUrl
     */
    private void downloadEventAssets(String eventOid, String assetsUrl) {
        // Same reuse rule as the database: an existing completed archive skips the download.
        File dest = new File(EventRelatedPathHelper.getAssetArchiveTempPath(eventOid));
        if (!dest.exists()) {
            String pathWhileDownloading = EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid);
            LargeFileDownloader theDownloader = generateDownloader(assetsUrl, pathWhileDownloading);
            if (theDownloader != null) {
                theDownloader.setDelegate(this);
                theDownloader.downloadFile();
            } else {
                // A missing asset URL is not an error here; unpackAssets later finds no archive
                // and logs a warning.
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without asset url.  skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Download theme files for the given Event
     *
     * @param allThemesUrl
     */
    private void downloadEventThemes(String eventOid, String allThemesUrl) {
        // Skips the download when a completed themes archive is already present.
        File dest = new File(EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid));
        if (!dest.exists()) {
            String pathWhileDownloading = EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid);
            LargeFileDownloader theDownloader = generateDownloader(allThemesUrl, pathWhileDownloading);
            if (theDownloader != null) {
                theDownloader.setDelegate(this);
                theDownloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Download icon pack files for the given Event
     *
     * @param allIconPacksUrl
     */
    private void downloadIconPacks(String eventOid, String allIconPacksUrl) {
        // Skips the download when a completed icon pack archive is already present.
        File dest = new File(EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid));
        if (!dest.exists()) {
            String pathWhileDownloading = EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid);
            LargeFileDownloader theDownloader = generateDownloader(allIconPacksUrl, pathWhileDownloading);
            if (theDownloader != null) {
                theDownloader.setDelegate(this);
                theDownloader.downloadFile();
            } else {
                CCLogger.warn(TAG, "downloadEvent: cannot download assets for event without event themes url.  skipping.  eventOid=" + eventOid);
            }
        }
    }

    /**
     * Unpack the downloaded archives and reload the event database.
     *
     * @return Whether the database was unpacked
     */
    protected boolean inflateEvent() {

        // Unpacks in a fixed order, each step setting its own stage. Only the database result
        // decides the return value; the asset, theme and icon steps only log failures.
        unpackAssets();
        unpackEventThemesGraphics();
        unpackIconPacksGraphics();
        boolean unpackSuccess = unpackDatabase();

        // The event database is reloaded even when unpacking failed.
        StorageManager.getInstance().forceReloadDatabase(new DBContext.EventDb(eventOid));

        return unpackSuccess;
    }

    protected boolean writeEventInfoToDatabase() {
        // Replaces the stored Event row with one built from eventJSON and marked downloaded.
        // Returns false with no progress update when eventOid or eventJSON is null.
        boolean success = false;

        if (eventOid != null && eventJSON != null) {
            currentStage = CreateStage.WriteEventRecord;
            processDidUpdateToPercentComplete(0);

            Event saveEvent;
            Event existingEvent = SyncObject.findFirstByOid(Event.class, eventOid);

            // The secret is read from the existing row before that row is deleted, then set on the
            // new one; with no existing row the new event gets a null secret.
            String eventSecret = null;
            if (existingEvent != null) {
                eventSecret = existingEvent.getEventSecret();

                // Hoist the event secret out and save it.
                existingEvent.delete();
            }

            try {
                // Any exception while building or saving the event is caught and logged, leaving
                // success false.
                saveEvent = Event.fromJSON(eventJSON);
                saveEvent.setIsDownloaded(true);
                saveEvent.setEventSecret(eventSecret);

                saveEvent.save();

                success = true;
            } catch (Exception e) {
                CCLogger.error(TAG, "writeEventInfoToDatabase:", "failed to save event to database", e);
            }

            // Sent even on failure: WriteEventRecord (95, 100) maps 100 to 5 + 95 = 100 overall.
            processDidUpdateToPercentComplete(100);
        }

        return success;
    }

    private void unpackAssets() {
        // Unzips the asset archive into the shared asset folder, then copies theme.json into this
        // event's own asset folder.
        currentStage = CreateStage.UnpackAssets;

        String assetArchivePathToUnzip = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
        String assetArchivePathDestination = FileManager.getAssetAbsolutePath();

        File assetsArchiveToUnzip = new File(assetArchivePathToUnzip);
        // The unzip runs only when the archive exists, and a null return counts as failure.
        if (assetsArchiveToUnzip.exists()
                && FileManager.getInstance().unzipZipArchiveFromPathToPath(assetArchivePathToUnzip, assetArchivePathDestination, true, this) != null) {
            // Copy the theme data into the event's own asset folder.
            if (!moveThemeJsonToEventPath()) {
                CCLogger.warn(TAG, "inflateEvent: failed to move theme data to event file path.");
            }
        } else {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack assets archive for %s.", eventOid));
        }

        // No matter what, remove the assets archive.
        File assetArchiveInProgress = new File(assetArchivePathToUnzip);
        // Because the archive is deleted even on failure, a later run downloads it again rather
        // than reusing it.
        if (assetArchiveInProgress.exists()) {
            assetArchiveInProgress.delete();
        }
    }

    private boolean moveThemeJsonToEventPath() {
        boolean success = false;

         // Reads theme.json from the shared asset folder that unpackAssets just filled. Success
         // needs a positive return from copy, and an IOException simply yields false.
         File theme = new File(FileManager.getAssetAbsolutePath(), "theme.json");
         File to = new File(FileManager.getEventAssetAbsolutePath(eventOid), "theme.json");

         try {
             if (FileManager.copy(theme, to) > 0) {
                 success = true;
             }
         } catch (IOException e) {
         }

         return success;

    }

    /**
     * The destination folder comes from eventJSON rather than the oid. A missing archive and a
     * failed unzip log the same warning.
     */
    private void unpackEventThemesGraphics() {
        currentStage = CreateStage.UnpackEventThemes;

        String allEventThemesArchivePathToUnzip = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
        String allEventThemesArchivePathDestination = EventRelatedPathHelper.getAllEventThemesAbsolutePath(eventJSON);

        File allEventThemesArchiveToUnzip = new File(allEventThemesArchivePathToUnzip);
        if (!allEventThemesArchiveToUnzip.exists()
                || FileManager.getInstance().unzipZipArchiveFromPathToPath(allEventThemesArchivePathToUnzip, allEventThemesArchivePathDestination, true, this) == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack event themes archive for %s.", eventOid));
        }

        // No matter what, remove the event themes archive.
        File assetArchiveInProgress = new File(allEventThemesArchivePathToUnzip);
        if (assetArchiveInProgress.exists()) {
            assetArchiveInProgress.delete();
        }
    }

    /**
     * The destination folder comes from eventJSON rather than the oid. A missing archive and a
     * failed unzip log the same warning.
     */
    private void unpackIconPacksGraphics() {
        currentStage = CreateStage.UnpackIconPacks;

        String allIconPacksArchivePathToUnzip = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
        String allIconPacksArchivePathDestination = EventRelatedPathHelper.getAllIconPacksAbsolutePath(eventJSON);

        File allIconPacksArchiveToUnzip = new File(allIconPacksArchivePathToUnzip);
        if (!allIconPacksArchiveToUnzip.exists()
                || FileManager.getInstance().unzipZipArchiveFromPathToPath(allIconPacksArchivePathToUnzip, allIconPacksArchivePathDestination, true, this) == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack icon packs archive for %s.", eventOid));
        }

        // No matter what, remove the icon packs archive.
        File assetArchiveInProgress = new File(allIconPacksArchivePathToUnzip);
        if (assetArchiveInProgress.exists()) {
            assetArchiveInProgress.delete();
        }
    }

    /**
     * Unzips straight into the event's database folder under a fixed target filename, with no
     * existence check first. A null return is the only failure signal, and the archive is deleted
     * in both branches.
     */
    private boolean unpackDatabase() {
        boolean unpackDatabaseSuccess = true;
        currentStage = CreateStage.UnpackDatabase;

        String databaseArchivePath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
        String unzippedDatabasePath = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(databaseArchivePath,
            EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid), EventRelatedPathHelper.getDatabaseDestinationFilename(eventOid), true, this);

        if (unzippedDatabasePath == null) {
            CCLogger.warn(TAG, "inflateEvent", String.format("failed to unpack database for %s.", eventOid));
            File fileDatabaseArchive = new File(databaseArchivePath);
            if (fileDatabaseArchive.exists()) {
                fileDatabaseArchive.delete();
            }

            unpackDatabaseSuccess = false;
        } else {
            File fileDatabaseArchive = new File(databaseArchivePath);
            fileDatabaseArchive.delete();
        }

        return unpackDatabaseSuccess;
    }

    /**
     * Registers a broadcast receiver that counts down a latch upon completion of the startup task
     * Blocks the calling thread until the startup task is complete or the latch times out
     *
     * @return Whether the startup task successfully completed.  Will also return false if the thread is interrupted
     */
    boolean executeAppStartupTask() {
        // Starts true, so when no startup task is needed the method returns at once without
        // waiting.
        boolean success = true;

        if (StartupService.startupTaskNeeded()) {
            // With a count of one, the first matching broadcast releases the wait.
            final CountDownLatch countDownLatch = new CountDownLatch(1);

            // Registering before the service starts means a finish broadcast sent quickly cannot
            // be missed.
            registerLocalBroadcastReceiver(countDownLatch);
            ApplicationDelegate.getContext().startService(new Intent(ApplicationDelegate.getContext(), StartupService.class));

            try {
                // await returns false after three minutes without the broadcast, and an interrupt
                // also gives false. The finally block unregisters the receiver in every case.
                success = countDownLatch.await(3, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                success = false;
            } finally {
                unregisterLocalBroadcastReceiver();
            }
        }

        return success;
    }

    /**
     * Any local broadcast with this action counts the latch down; broadcasts after the first have
     * no further effect.
     */
    private void registerLocalBroadcastReceiver(final CountDownLatch countDownLatch) {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                countDownLatch.countDown();
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.pelnenix.SPLASH_TASK_FINISHED");

        LocalBroadcastManager
            .getInstance(ApplicationDelegate.getContext())
            .registerReceiver(receiver, intentFilter);
    }

    private void unregisterLocalBroadcastReceiver() {
        // The null check makes a second call a no-op.
        if (receiver != null) {
            LocalBroadcastManager
                .getInstance(ApplicationDelegate.getContext())
                .unregisterReceiver(receiver);

            receiver = null;
        }
    }

    /**
     * Gets the event represented by the event oid
     *
     * @param eventOid    The oid of the event to gather information about
     * @param retryTime   How many tries if bearing is having a tough time getting in touch with the server
     * @param eventSyncUrl the sync url that the move events use to do a sync, which may contain the event secret for async events
     * @return            An instance of event or null if there was an error
     */
    protected Event syncEvent(String eventOid, boolean previewDownload, int retryTime, String eventSyncUrl) {

        // Builds the request URL one of two ways and fetches the event JSON synchronously. It
        // returns an unsaved Event, or null on any failure.
        String url;
        String eventSecret = null;
        // A given sync URL has its query rebuilt without event_secret, whose value is set on the
        // event instead of being sent. For example, a query a=1&event_secret=s becomes a=1, and s
        // is kept. getQueryParameter returns the first value of a repeated key, so duplicates
        // collapse to one.
        if(!TextUtils.isEmpty(eventSyncUrl)) {
            Uri uri = Uri.parse(eventSyncUrl);

            Uri.Builder builder = Uri.parse(eventSyncUrl)
                .buildUpon()
                .clearQuery();

            for (String paramKey : uri.getQueryParameterNames()) {
                String paramValue = uri.getQueryParameter(paramKey);
                if("event_secret".equals(paramKey)) {
                    eventSecret = paramValue;
                } else {
                    builder.appendQueryParameter(paramKey, paramValue);
                }
            }

            url = builder.toString();
        } else {
            // Without a sync URL, the fetch URL is built from the oid; previewDownload adds the
            // access token and preview=preview to the query.
            CompassUriBuilder builder = new CompassUriBuilder(CompassUriBuilder.UrlType.V3_EVENT_FETCH_URL);
            builder.appendPath(eventOid);
            if (previewDownload) {
                builder.appendAccessToken()
                    .appendQueryParameter("preview", "preview");
            }

            url = builder.toString();
        }

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        NetworkQueue.CCJsonObjectRequest request = new NetworkQueue.CCJsonObjectRequest(url, null, future, future);
        // The access token is also sent as a header on every request, preview or not.
        request.addHeader("Accept", MediaType.JSON_UTF_8.withoutParameters().toString());
        request.addHeader("Access-Token", AuthenticationHelper.getLocalAccessToken());

        NetworkQueue.getInstance().addToRequestQueue(request);

        try {
            // Blocks for up to 10 seconds on the queued request.
            JSONObject data = future.get(10, TimeUnit.SECONDS);
            if (data != null) {
                // Built from the response's event object; a secret taken from the sync URL
                // overrides the event's own.
                Event event = Event.fromJSON(data.optJSONObject("event"));
                if (event != null) {
                    if (!TextUtils.isEmpty(eventSecret)) {
                        event.setEventSecret(eventSecret);
                    }
                    event.setUpdatedBy("S");
                    return event;
                }
            }
        } catch (InterruptedException e) {
            CCLogger.error(TAG, "syncEvent", "Sync failed due to InterruptedException", e);
        } catch (ExecutionException e) {
            CCLogger.error(TAG, "syncEvent", "Sync failed due to ExecutionException", e);
        } catch (TimeoutException e) {
            // Only timeouts are retried, recursively with one fewer try: retryTime 1 gives one
            // retry and 0 gives none. Interrupts and request errors fall through to null at once.
            if (retryTime > 0) {
                CCLogger.warn(TAG, "syncEvent", "Sync failed due to TimeoutException, retrying");

                return syncEvent(eventOid, previewDownload, retryTime - 1, eventSyncUrl);
            }

            CCLogger.error(TAG, "syncEvent", "Sync failed due to ExecutionException", e);
        }

        CCLogger.error(TAG, "syncEvent", "Sync failed - no event object returned");

        return null;

    }

    /**
     * Creates a downloader for the given url, or null if the url or the local path is empty.
     *
     * @param remoteUrl            The URL from which the file is downloaded from
     * @param pathWhileDownloading The local path the file is written to while downloading
     */
    LargeFileDownloader generateDownloader(String remoteUrl, String pathWhileDownloading) {
        // Returns null when either string is empty, which callers treat as a skipped download.
        // Passing the task's cancel flag lets cancel and pause reach the downloader.
        LargeFileDownloader downloader = null;

        if (!TextUtils.isEmpty(remoteUrl) && !TextUtils.isEmpty(pathWhileDownloading)) {
            downloader = new LargeFileDownloader(remoteUrl, pathWhileDownloading, cancel);
        }

        return downloader;
    }

    // Take a downloaded file and get it to the corresponding completed directory.
    protected void moveDownloadFileToCompleted(LargeFileDownloader theDownloader) {
        // Finds which archive finished by comparing the downloader's local path with the four
        // in-progress paths, then moves it to the matching completed path. The download methods
        // check that path to skip a repeat download, and the unpack steps read from it. Any other
        // path is ignored.
        if (theDownloader != null) {
            String theDownloaderPathLocal = theDownloader.getPathLocal();
            if (theDownloaderPathLocal != null) {
                String moveDestinationPath = null;

                if (theDownloaderPathLocal.equals(EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid))) {
                    moveDestinationPath = EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid);
                } else if (theDownloaderPathLocal.equals(EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid))) {
                    moveDestinationPath = EventRelatedPathHelper.getAssetArchiveTempPath(eventOid);
                } else if (theDownloaderPathLocal.equals(EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid))) {
                    moveDestinationPath = EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid);
                } else if (theDownloaderPathLocal.equals(EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid))) {
                    moveDestinationPath = EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid);
                } else {
                    // No processing.
                    return;
                }

                if (moveDestinationPath != null) {
                    File outStagingFile = new File(theDownloaderPathLocal);
                    File outCompletedFile = new File(moveDestinationPath);
                    if (outStagingFile.exists()) {
                        // An older completed file is deleted first so the rename goes to a free
                        // path.
                        if (outCompletedFile.exists()) {
                            outCompletedFile.delete();
                        }
                        outStagingFile.renameTo(outCompletedFile);
                    }
                }
            }
        }
    }

    /**
     * Removes the downloaded event files and reports progress of the removal.
     *
     */
    private void removeDownload() {
        // Called from processDidError, not from cancel. It sends a fresh start broadcast, deletes
        // the event folder, the database folder when its path is non-null, and temp files, and
        // reports 0 and 100 through RemoveStage.
        processDidBeginTask(this);

        currentStage = RemoveStage.Initialize;
        // Initialize maps 0 to 0, so if previousPercentOfTotal still holds a download value such
        // as 45, this update broadcasts 0.
        processDidUpdateToPercentComplete(0);

        String eventFolderPath = EventRelatedPathHelper.getEventFolder(eventOid);
        File eventFolderPathFile = new File(eventFolderPath);

        currentStage = RemoveStage.RemoveAssets;
        FileManager.getInstance().deleteDirectory(eventFolderPathFile);

        if(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid) != null) {
            File eventDatabasePathFile = new File(EventRelatedPathHelper.getDatabaseDestinationFolder(eventOid));
            FileManager.getInstance().deleteDirectory(eventDatabasePathFile);
        }

        cleanupTempDirectory();

        currentStage = RemoveStage.Finished;
        // Finished maps any input to 100.
        processDidUpdateToPercentComplete(100);
    }

    /**
     * Same as the four-argument form with no exception attached.
     */
    protected void broadcast(String action, int progress, JSONObject jsonObject) {
        broadcast(action, progress, jsonObject, null);
    }

    protected void broadcast(String action, int progress, JSONObject jsonObject, Exception exception) {
        final Intent intent = new Intent(action);
        // -1 marks no progress value: the extra is left out and a warning is logged, so receivers
        // get no progress extra.
        if (progress != -1) {
            intent.putExtra("progress", progress);
        } else {
            CCLogger.warn(TAG, "broadcast", "progress not specified for action=" + action);
        }
        // Every broadcast carries the oid so receivers can tell which event it concerns.
        intent.putExtra("EventDownloadService.Extra.EventOid", eventOid);

        if (jsonObject != null) {
            // The JSON travels as a string, not as an object.
            intent.putExtra("downloadJSONObject",
                    !(jsonObject instanceof JSONObject) ?
                            jsonObject.toString() :
                            JSONObjectInstrumentation.toString(jsonObject));
        }

        if (exception != null) {
            intent.putExtra("exception", exception);
        }

        // Broadcasts are sent only while the app is in the foreground; otherwise the intent is
        // dropped, completion and error events included.
        if (ApplicationDelegate.isForegrounded()) {
            final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(ApplicationDelegate.getContext());
            broadcastManager.sendBroadcast(intent);
        }
    }

    ///////////////////////////////////////
    // ILongRunningProcessDelegate.Implementation
    ///////////////////////////////////////

    public void processDidBeginTask(Object runningObject) {
        // Only this task type triggers a start broadcast; any other object passed in is ignored.
        if (runningObject instanceof EventDownloadTask) {
            broadcast(DownloadReceiver.getStartAction("event"), -1, eventJSON);
        }
    }

    @Override
    public void processDidError(String errorMessage, Exception exception) {
        // Only the database stage records the exception, so errors in the asset, theme or icon
        // downloads never make downloadEvent fail.
        if ((currentStage != null) && (currentStage == CreateStage.DownloadDatabase)) {
            this.exception = exception;
        }

        // A downloader stopping because the flag was set is only logged as a warning. Any other
        // error, at any stage, deletes the event's files through removeDownload.
        if ("download stopped".equals(errorMessage) && cancel.get()) {
            CCLogger.warn(TAG, "processDidError", "task was canceled/paused.");
        } else {
            CCLogger.error(TAG, "processDidError", String.format("Error at stage = %s. %s. Removing event files", currentStage, errorMessage));

            removeDownload();
        }
    }

    @Override
    public void processDidUpdateToPercentComplete(int percentComplete) {
        // Example: UnpackDatabase (85, 95) at 33 gives 3.3, rounded to 3, for 88 overall. An input
        // of 34 gives 3.4, also 88, so nothing is rebroadcast; only changes in the overall value
        // are sent.
        if (currentStage != null) {
            int percentOfTotal = currentStage.percentOfTotal(percentComplete);
            if (percentOfTotal != previousPercentOfTotal) {
                previousPercentOfTotal = percentOfTotal;
                broadcast(DownloadReceiver.getUpdateAction("event"), percentOfTotal, eventJSON);
            }
        }
    }


    @Override
    public void processDidComplete(Object runningObject) {
        // A finished download moves from its in-progress path to its completed path.
        if (runningObject instanceof LargeFileDownloader) {
            LargeFileDownloader theDownloader = (LargeFileDownloader) runningObject;
            moveDownloadFileToCompleted(theDownloader);
        }
    }
}
