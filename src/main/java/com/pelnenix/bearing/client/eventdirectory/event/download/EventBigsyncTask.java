/*
 * Downloads a zipped event database, unzips it into the app cache directory, moves it into the
 * event's database location and runs any needed migration, reporting each stage to an
 * EventDownloadCallback. run() drives bigSyncEvent, which stops at the first failing step and
 * reports it through sendDownloadFailedMessageAndCleanupTempFolder, which also deletes temp files.
 * Progress is reported as status 2 before the download, 3 before the unzip and 4 before the copy.
 * Success reports status 0 with a changed-table list, and failure reports status 5.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.bearing.client.util.db.DataMigrationManager;
import com.pelnenix.bearing.client.util.db.DatabaseHelper;
import com.pelnenix.bearing.client.util.db.EventDatabaseMigrationUtility;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.bearing.client.util.file.FileManager;
import com.pelnenix.net.LargeFileDownloader;
import com.pelnenix.util.StringUtility;

import java.io.File;
import java.util.ArrayList;

/**
 * Big sync task responsible for downloading and importing the event database, and reporting the status back to the
 * caller via a callback.
 */
public class EventBigsyncTask extends EventMigrationTask implements Runnable {
    /**
     * Source for LargeFileDownloader; the file is written to the cache directory as
     * "db-<oid>.zip".
     */
    final String databaseUrl;
    /**
     * May be null; every report checks it before calling.
     */
    final EventDownloadCallback callback;
    final int taskType;
    /**
     * Passed unchanged to the completed and failed callbacks.
     */
    final boolean isUserInitiated;

    public EventBigsyncTask(String eventOid, String databaseUrl, EventDownloadCallback callback, boolean isUserInitiated) {
        super(eventOid);
        // The callbacks below pass the literal 2 rather than reading this field.
        taskType = 2;
        this.databaseUrl = databaseUrl;
        this.callback = callback;
        this.isUserInitiated = isUserInitiated;
    }

    @Override
    public void run() {
        bigSyncEvent();
    }

    /**
     * Syncs the event and provides status updates to the client.
     */
    private void bigSyncEvent() {

        // The event must already exist locally; without it nothing is downloaded and failure is
        // reported at once.
        Event event = SyncObject.findFirstByOid(Event.class, eventOid);
        if (event == null) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }
        // status updates are reported with task type 2
        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 2, eventOid);
        }

        // The oid in this name is what cleanupTempFolder matches on, so the zip is deleted only
        // when this event is the selected one.
        String databaseTempFilename = "db-" + eventOid + ".zip";
        File databaseZipLocation = new File(ApplicationDelegate.getContext().getCacheDir(), databaseTempFilename);
        LargeFileDownloader downloader = new LargeFileDownloader(databaseUrl, databaseZipLocation.getAbsolutePath());
        // A null or empty returned name is taken as a failed download.
        String downloadFileName = downloader.downloadFile();
        if (TextUtils.isEmpty(downloadFileName)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 3, eventOid);
        }
        // - unzip it
        String unzipFilename = FileManager.getInstance().unzipZipArchiveFromPathToPathWithTargetFilename(
                                            databaseZipLocation.getAbsolutePath(),
                                            ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(),
                                            StorageManager.getEventDBName(eventOid));
        // The archive is extracted under the event's database name; an empty result counts as a
        // failed extraction.
        if (TextUtils.isEmpty(unzipFilename)) {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
            return;
        }

        if (callback != null) {
            callback.onDownloadProgressUpdate(2, 4, eventOid);
        }

        // - copy db from unzipped location to the event-specific db location
        if ( copyDatabaseForBigSync(unzipFilename) ) {

            // - remove temp files
            cleanupTempFolder();

            // - send download completed message
            final ArrayList<String> tablesChanged = new ArrayList<>();

            // For bigsync only the activities table is reported as changed.
            tablesChanged.add("activities");
            // tablesChanged reaches every listener together with status 0.
            if (callback != null) {
                callback.onDownloadCompleted(2, 0, eventOid, tablesChanged, isUserInitiated);
            }

        } else {
            sendDownloadFailedMessageAndCleanupTempFolder(null);
        }
    }

    /**
     * Moves the unzipped database into place and migrates it, returning true only when both the
     * move and the migration succeed. User data for the event context is saved before the swap and
     * restored after it. A didMigrateDb local broadcast carrying the oid is sent whenever the name
     * is non-null, even if a step failed. A null name skips everything and returns false.
     */
    protected boolean copyDatabaseForBigSync(String  fromFilename) {
        boolean success = false;

        if (fromFilename != null) {
            DataMigrationManager.getInstance().saveUserData(DBContext.DBContextType.EVENT);

            // The name is treated as relative to the cache directory, so it is joined to that
            // directory here.
            fromFilename = StringUtility.stringByAddingPathComponent(ApplicationDelegate.getContext().getCacheDir().getAbsolutePath(), fromFilename);

            success = FileManager.getInstance().moveFileSafely(fromFilename, DatabaseHelper.getEventDBFullPathForOid(eventOid));
            StorageManager.getInstance().forceReloadDatabase(new com.pelnenix.bearing.client.util.db.DBContext.EventDb(eventOid));

            // after importing without issue, do the migration if it is needed
            success = (migrateEvent(eventOid) == EventDatabaseMigrationUtility.MigrationStatus.SUCCESS && success);

            // Restoration runs whether or not the move or the migration succeeded.
            DataMigrationManager.getInstance().restoreUserData();

            // let everyone know that the migration is completed
            String action = "com.pelnenix.didMigrateDb";
            Intent  intent = new Intent(action);
            intent.putExtra("oid", eventOid);
            LocalBroadcastManager.getInstance(ApplicationDelegate.getContext()).sendBroadcast(intent);
        }
        return success;
    }

    /**
     * Always reports task type 2 with status 5, then deletes temp files. Every caller here passes
     * a null exception, so the manager's DownloadException branch is never triggered by this task.
     */
    private void sendDownloadFailedMessageAndCleanupTempFolder(Exception exception) {

        if (callback != null) {
            callback.onDownloadFailed(2, 5, eventOid, exception, isUserInitiated);
        }
        cleanupTempFolder();

    }

    /**
     * Cleanup the temp folder.  Only removes the files whose path contains the current selected event oid.
     */
    protected void cleanupTempFolder() {
        // Only the cache directory is scanned. The match uses Event.getSelectedEventOid() rather
        // than this task's eventOid, and any file whose absolute path contains that oid is
        // deleted.
        File tmpFolder = ApplicationDelegate.getContext().getCacheDir();
        if (tmpFolder != null && tmpFolder.exists()) {
            String eventOid = Event.getSelectedEventOid();
            if (eventOid != null) {
                for (File file : tmpFolder.listFiles()) {
                    if (file.getAbsolutePath().contains(eventOid)) {
                        file.delete();
                    }
                }
            }
        }
    }
}
