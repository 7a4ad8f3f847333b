/*
 * Holds the oid of the event an operation works on and gives subclasses a cleanup of that event's
 * temporary download archives. The paths come from EventRelatedPathHelper: for each of the asset,
 * theme, icon pack and database archives, one path for the finished file and one for the file
 * still downloading.
 */
package com.pelnenix.bearing.client.eventdirectory.event.download;

import com.pelnenix.util.CCLogger;

import java.io.File;

/**
 * Base of the operations on one event's local data (download, big sync, migration, removal).
 */
public abstract class EventBasicOperation {
    private static final String TAG = EventBasicOperation.class.getSimpleName();

    /**
     * The event this operation works on.
     */
    protected final String eventOid;

    protected EventBasicOperation(String eventOid) {
        this.eventOid = eventOid;
    }

    /**
     * Deletes this event's download archives from the temp folder, both the finished ones and the
     * ones still being downloaded. Files of other events in the temp folder stay.
     */
    protected void cleanupTempDirectory() {
        // Without an oid no per-event paths can be built, so no file is touched.
        if (eventOid == null) {
            return;
        }
        String[] paths = {
                EventRelatedPathHelper.getAssetArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAssetArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllEventThemesArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPath(eventOid),
                EventRelatedPathHelper.getAllIconPacksArchiveTempPathWhileDownloading(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPath(eventOid),
                EventRelatedPathHelper.getDatabaseArchiveTempPathWhileDownloading(eventOid)
        };
        for (String path : paths) {
            File file = new File(path);
            // Files that do not exist are skipped without a word. A file that exists but cannot be
            // deleted is only logged, and the loop goes on, so one failure neither stops the
            // cleanup nor reaches the caller.
            if (file.exists() && !file.delete()) {
                CCLogger.warn(TAG, "cleanupTempDirectory", "could not delete " + path);
            }
        }
    }
}
